/*
 * Lacks the getResponse accessor that the sample's IabResult offers.
 */
package com.cyvirel.sutrastory.iab_util;

/**
 * Part of the billing stand-in (see IabHelper): the response code and message of a billing call.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return message + " (response " + response + ")";
    }
}
