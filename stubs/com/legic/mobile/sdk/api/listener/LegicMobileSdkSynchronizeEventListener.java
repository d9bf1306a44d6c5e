// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;

public interface LegicMobileSdkSynchronizeEventListener {
    void backendSynchronizeStartEvent();

    void backendSynchronizeDoneEvent(LegicMobileSdkStatus status);
}
