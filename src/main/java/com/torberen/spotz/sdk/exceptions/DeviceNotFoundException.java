/*
 * Unchecked exception with no message or state of its own.
 */
package com.torberen.spotz.sdk.exceptions;

public class DeviceNotFoundException extends RuntimeException {
}
