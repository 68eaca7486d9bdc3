package com.torberen.spotz.api.models;

/**
 * The server's reply: the payload in data, and a message that explains a failure.
 */
public class Response<T> {
	public T data;
	public String message;
}
