/*
 * Keeps the connector address, session token, reservation number and room number in one private
 * preferences file. A static instance holds them, and initialize must create it before
 * getSharedInstance is used, because getSharedInstance returns null until then.
 */
package com.evvibex.dormakaba.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The guest's stored values; an unset value reads as "".
 */
public class SharedPrefUtils {
    private static SharedPrefUtils sharedInstance;
    private final SharedPreferences preferences;

    private SharedPrefUtils(Context context) {
        preferences = context.getSharedPreferences("dormakaba", Context.MODE_PRIVATE);
    }

    public static void initialize(Context context) {
        // Uses the application context so the static instance does not keep an Activity alive.
        // Calling initialize again replaces the instance, but the new one reads the same file, so
        // stored values survive.
        sharedInstance = new SharedPrefUtils(context.getApplicationContext());
    }

    public static SharedPrefUtils getSharedInstance() {
        return sharedInstance;
    }

    public String getConnectorIP() {
        return preferences.getString("connectorIP", "");
    }

    public void setConnectorIP(String connectorIP) {
        // apply changes the in-memory values at once and writes the file in the background, so a
        // get right after it already sees the new value.
        preferences.edit().putString("connectorIP", connectorIP).apply();
    }

    public String getSessionToken() {
        return preferences.getString("sessionToken", "");
    }

    public void setSessionToken(String sessionToken) {
        preferences.edit().putString("sessionToken", sessionToken).apply();
    }

    public String getReservationNumber() {
        return preferences.getString("reservationNumber", "");
    }

    public void setReservationNumber(String reservationNumber) {
        preferences.edit().putString("reservationNumber", reservationNumber).apply();
    }

    public String getRoomNumber() {
        return preferences.getString("roomNumber", "");
    }

    public void setRoomNumber(String roomNumber) {
        preferences.edit().putString("roomNumber", roomNumber).apply();
    }

    public void clearPref() {
        // Removes every key, so each getter then returns "" and isEndpointSetupComplete in the
        // tests reads false.
        preferences.edit().clear().apply();
    }
}
