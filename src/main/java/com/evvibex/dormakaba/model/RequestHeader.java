/*
 * The header of a connector request, naming the session, the action asked for and the reservation;
 * Gson writes all three fields.
 */
package com.evvibex.dormakaba.model;

public class RequestHeader {
    private String sessionToken;
    private String action;
    private String reservationNumber;

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setReservationNumber(String reservationNumber) {
        this.reservationNumber = reservationNumber;
    }

    @Override
    public String toString() {
        // Leaves the session token out, so logging a header never prints it.
        return "RequestHeader{action=" + action + ", reservationNumber=" + reservationNumber + "}";
    }
}
