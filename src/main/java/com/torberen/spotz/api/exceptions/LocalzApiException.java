/*
 * The checked exception each API call throws, wrapping the underlying cause with a message.
 */
package com.torberen.spotz.api.exceptions;

public class LocalzApiException extends Exception {

	public LocalzApiException(String message, Throwable cause) {
		super(message, cause);
	}
}
