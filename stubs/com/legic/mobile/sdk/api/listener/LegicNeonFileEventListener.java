// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;

public interface LegicNeonFileEventListener {
    void backendFileChangedEvent(LegicNeonFile file);

    void backendRequestAddFileDoneEvent(LegicMobileSdkStatus status);

    void backendRequestRemoveFileDoneEvent(LegicMobileSdkStatus status);
}
