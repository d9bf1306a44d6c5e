/*
 * The device identifiers sent with a connector request: a device UUID and a Firebase device id,
 * written by Gson under these field names.
 */
package com.evvibex.dormakaba.model;

public class RequestPayload {
    private String deviceUUID;
    private String firebaseDeviceId;

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public void setFirebaseDeviceId(String firebaseDeviceId) {
        this.firebaseDeviceId = firebaseDeviceId;
    }

    @Override
    public String toString() {
        return "RequestPayload{deviceUUID=" + deviceUUID + ", firebaseDeviceId=" + firebaseDeviceId + "}";
    }
}
