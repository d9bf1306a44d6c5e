// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.exception;

public class LegicMobileSdkException extends Exception {
    public LegicMobileSdkException(String message) {
        super(message);
    }
}
