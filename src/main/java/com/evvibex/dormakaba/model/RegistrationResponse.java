/*
 * Gson fills payload from the connector's JSON. The reply's header member has no field here, so
 * Gson skips it.
 */
package com.evvibex.dormakaba.model;

/**
 * The connector's answer: {"header": {...}, "payload": {...}}.
 */
public class RegistrationResponse {
    private ResponsePayload payload;

    public ResponsePayload getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "RegistrationResponse{payload=" + payload + "}";
    }
}
