/*
 * Unchecked exception whose only addition is a message-taking constructor.
 */
package com.torberen.spotz.sdk.exceptions;

public class DeviceNotSupportedException  extends RuntimeException {

    public DeviceNotSupportedException(String string) {
        super(string);
    }
}
