/*
 * Unchecked exception built only from a message passed to RuntimeException.
 */
package com.torberen.spotz.sdk.exceptions;

public class SpotzException extends RuntimeException {

    public SpotzException(String string) {
        super(string);
    }
}
