/*
 * Callback pair for initialization: onInitialized on success, or onError with the exception.
 */
package com.torberen.spotz.sdk.listeners;

public interface InitializationListener {

    public void onInitialized();

    public void onError(Exception e);

}
