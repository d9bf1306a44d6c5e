// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.RfInterface;

public interface LegicMobileSdkPasswordEventListener {
    void readerPasswordRequestEvent(byte[] data, RfInterface rfInterface);
}
