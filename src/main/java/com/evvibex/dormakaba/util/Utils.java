package com.evvibex.dormakaba.util;

import android.content.Context;

import com.legic.mobile.sdk.api.LegicMobileSdkManager;

public class Utils {
    private static String pushToken = "";

    /**
     * The one LEGIC SDK manager of the process.
     */
    public static LegicMobileSdkManager getSdkManager(Context context) {
        return LegicMobileSdkManager.getInstance(context);
    }

    /**
     * The push token that GcmRegistrationIntentService obtained, or "" before it did.
     */
    public static String getPushToken() {
        return pushToken;
    }

    public static void setPushToken(String token) {
        pushToken = token;
    }

    /**
     * The bytes as hex, e.g. "00 1F A0".
     */
    public static String dataToByteString(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(hex.length() > 0 ? " " : "").append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
