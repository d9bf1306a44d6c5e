// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.types;

/** The outcome of an SDK action: a success, or an error with its reason. */
public class LegicMobileSdkStatus {
    public enum Error { NONE, INVALID_INVITATION_CODE, NOT_REGISTERED }

    private final Error error;
    private final LegicMobileSdkErrorReason reason;

    public LegicMobileSdkStatus(Error error, LegicMobileSdkErrorReason reason) {
        this.error = error;
        this.reason = reason;
    }

    public boolean isSuccess() {
        return error == Error.NONE;
    }

    public Error getError() {
        return error;
    }

    public LegicMobileSdkErrorReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return isSuccess() ? "OK" : error + ": " + reason;
    }
}
