// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
package com.legic.mobile.sdk.api.listener;

import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.RfInterface;

public interface LegicReaderEventListener {
    void readerConnectEvent(long id, LegicMobileSdkFileAddressingMode mode, int readerType, RfInterface rfInterface);

    void readerReadFileEvent(LegicNeonFile file, RfInterface rfInterface);

    void readerWriteFileEvent(LegicNeonFile file, RfInterface rfInterface);

    void readerLcMessageEvent(byte[] data, LcMessageMode mode, RfInterface rfInterface);

    void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface);
}
