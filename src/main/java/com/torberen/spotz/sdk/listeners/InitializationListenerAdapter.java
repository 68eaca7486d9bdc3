/*
 * Implements both initialization callbacks as no-ops, so subclasses override only the ones they
 * need.
 */
package com.torberen.spotz.sdk.listeners;

public abstract class InitializationListenerAdapter implements InitializationListener {

    @Override
    public void onInitialized() {
        //Empty
    }

    @Override
    public void onError(Exception e) {
        //Empty
    }
}
