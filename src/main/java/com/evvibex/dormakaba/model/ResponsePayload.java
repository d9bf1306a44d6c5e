/*
 * The values the connector returns after registration: an invitation code, the SDK credentials and
 * the push project id. Gson reads them, and the getters expose them.
 */
package com.evvibex.dormakaba.model;

public class ResponsePayload {
    private String invitationCode;
    private String mobileAppId;
    private String mobileAppTechUser;
    private String mobileAppTechPassword;
    private String gcmProjectId;

    public String getInvitationCode() {
        return invitationCode;
    }

    public String getMobileAppId() {
        return mobileAppId;
    }

    public String getMobileAppTechUser() {
        return mobileAppTechUser;
    }

    public String getMobileAppTechPassword() {
        return mobileAppTechPassword;
    }

    public String getGcmProjectId() {
        return gcmProjectId;
    }

    @Override
    public String toString() {
        // Leaves out the invitation code and the tech password, which keeps them out of the logs.
        return "ResponsePayload{mobileAppId=" + mobileAppId + ", mobileAppTechUser=" + mobileAppTechUser
                + ", gcmProjectId=" + gcmProjectId + "}";
    }
}
