package com.evvibex.dormakaba.util;

import android.content.Context;

import com.evvibex.dormakaba.R;

import java.util.Arrays;

/**
 * Reads the LC message that a lock sends back: one status byte (0: access granted, any other
 * value: refused, that value being the error code), then the lock's identification bytes.
 */
public class BLEDataHandler {
    /**
     * The lock's refusal of a key that is for another room.
     */
    public static final int ERROR_WRONG_ROOM = 2;
    private final byte[] data;

    public BLEDataHandler(byte[] data) {
        this.data = data;
    }

    public boolean isAccessGranted() {
        return getErrorCode() == 0;
    }

    /**
     * The lock's status byte, or -1 when the message is too short to hold one.
     */
    public int getErrorCode() {
        return data.length > 0 ? data[0] & 0xFF : -1;
    }

    public String getLockIdentificationInfo() {
        return Utils.dataToByteString(Arrays.copyOfRange(data, Math.min(1, data.length), data.length));
    }

    public String getMessageString() {
        return Utils.dataToByteString(data);
    }

    public String getInterpretedMessageString(Context context) {
        switch (getErrorCode()) {
            case 0:
                return context.getString(R.string.lock_access_granted);
            case ERROR_WRONG_ROOM:
                return context.getString(R.string.lock_wrong_room);
            default:
                return context.getString(R.string.lock_unknown_code, getErrorCode());
        }
    }
}
