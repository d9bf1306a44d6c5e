/*
 * Holds the header and payload that Gson turns into the JSON body posted to the connector, and
 * toString puts both into one log line.
 */
package com.evvibex.dormakaba.model;

/**
 * The body posted to the connector: {"header": {...}, "payload": {...}}.
 */
public class RegistrationRequest {
    private RequestHeader header;
    private RequestPayload payload;

    public void setHeader(RequestHeader header) {
        this.header = header;
    }

    public void setPayload(RequestPayload payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "RegistrationRequest{header=" + header + ", payload=" + payload + "}";
    }
}
