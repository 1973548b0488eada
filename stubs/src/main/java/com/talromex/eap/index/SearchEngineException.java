package com.talromex.eap.index;

/**
 * Stand-in for the platform's search-engine failure.
 */
public class SearchEngineException extends Exception {

    public SearchEngineException(String message) {
        super(message);
    }
}
