/*
 * Fetches a push token on the IntentService worker thread and stores it in Utils, where later
 * requests read it.
 */
package com.evvibex.dormakaba.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.evvibex.dormakaba.util.Settings;
import com.evvibex.dormakaba.util.Utils;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Obtains the push token for Settings.gcm_project_id and stores it for later requests.
 */
public class GcmRegistrationIntentService extends IntentService {
    private static final String TAG = "GcmRegistration";

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Settings.gcm_project_id must already be set from the connector's response. getToken
            // blocks on the network, which is why the call runs on the worker thread.
            Utils.setPushToken(InstanceID.getInstance(this).getToken(Settings.gcm_project_id, "GCM"));
            Log.v(TAG, "Push token: " + Utils.getPushToken());
        } catch (IOException e) {
            // On failure the stored token keeps its previous value, which is "" if no token was
            // ever obtained.
            Log.e(TAG, "Failed to get a push token: " + e.getMessage());
        }
    }
}
