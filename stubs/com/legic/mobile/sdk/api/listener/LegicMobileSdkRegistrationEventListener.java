// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;

public interface LegicMobileSdkRegistrationEventListener {
    void backendRegistrationStartDoneEvent(LegicMobileSdkStatus status);

    void backendRegistrationFinishedDoneEvent(LegicMobileSdkStatus status);

    void backendUnregisterDoneEvent(LegicMobileSdkStatus status);
}
