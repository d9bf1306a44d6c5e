// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.types;

public class LegicMobileSdkErrorReason {
    public enum ReasonType { SDK_ERROR, BACKEND_ERROR, HTTP_ERROR }

    private final ReasonType reasonType;
    private final int errorCode;
    private final String text;

    public LegicMobileSdkErrorReason(ReasonType reasonType, int errorCode, String text) {
        this.reasonType = reasonType;
        this.errorCode = errorCode;
        this.text = text;
    }

    public ReasonType getReasonType() {
        return reasonType;
    }

    public int getSdkErrorCode() {
        return reasonType == ReasonType.SDK_ERROR ? errorCode : 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return reasonType + " " + errorCode + ": " + text;
    }
}
