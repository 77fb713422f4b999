package com.midera.tqlpencomm;

/**
 * Error reported by the pen link (scan, connect, request timeouts). Its message is what the app
 * hands on to JS and EventBus.
 */
public class BLEException extends Exception {

    public BLEException(String message) {
        super(message);
    }
}
