package com.evvibex.dormakaba.util;

import com.legic.mobile.sdk.api.types.ConfirmationMethod;

/**
 * LEGIC SDK configuration, filled from the connector's registration response.
 */
public class Settings {
    public static long mobileAppId;
    public static String mobileAppTechUser = "";
    public static String mobileAppTechPassword = "";
    public static String gcm_project_id = "";
    public static ConfirmationMethod lcConfirmationMethod = ConfirmationMethod.NONE;
}
