/*
 * Connects the LEGIC SDK to a Cordova activity. initSdk gets the process's single SDK manager,
 * starts it with the credentials held in Settings and, once the device is registered to the
 * backend, turns on Bluetooth LE. The activity itself is the listener for all six SDK event kinds.
 * registerListeners and unregisterListeners do nothing until initSdk has set mManager. Every event
 * handler here only logs under one tag, and subclasses override the handlers they act on.
 */
package com.evvibex.dormakaba;

import android.util.Log;

import com.evvibex.dormakaba.util.Settings;
import com.evvibex.dormakaba.util.Utils;
import com.legic.mobile.sdk.api.LegicMobileSdkManager;
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkPasswordEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener;
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener;
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener;
import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.RfInterface;
import com.legic.mobile.sdk.api.types.RfInterfaceState;

import org.apache.cordova.CordovaActivity;

/**
 * The Cordova activity that receives the LEGIC SDK's events; subclasses handle those they need.
 */
public abstract class BaseActivity extends CordovaActivity implements LegicMobileSdkSynchronizeEventListener,
        LegicMobileSdkRegistrationEventListener, LegicReaderEventListener, LegicNeonFileEventListener,
        LegicMobileSdkPasswordEventListener, LegicMobileSdkEventListener {
    /**
     * DormakabaTest and MainActivityTest filter the logs by this tag and match exact messages, so
     * changing the tag or the texts breaks their checks.
     */
    private static final String LOG_TAG = "DORMAKABA-LEGIC-SDK";
    /**
     * Stays null until initSdk runs, and subclasses make their SDK calls through it.
     */
    protected LegicMobileSdkManager mManager;

    /**
     * Settings must already hold the credentials from the connector's response, because start
     * reads them. Any exception from start or from the later calls goes to the caller.
     */
    protected void initSdk() throws LegicMobileSdkException {
        mManager = Utils.getSdkManager(this);
        registerListeners();
        // Starts the manager only once, because Utils.getSdkManager returns the same manager for
        // the whole process.
        if (!mManager.isStarted()) {
            mManager.start(Settings.mobileAppId, Settings.mobileAppTechUser, Settings.mobileAppTechPassword,
                    "https://api.legicconnect.com/public");
        }
        registerListeners();

        mManager.setLcProjectAddressingMode(true);
        // Nothing is activated before backend registration. BLE is switched on only when the
        // device supports it and it is not already active.
        if (mManager.isRegisteredToBackend()) {
            Log.v(LOG_TAG, "mManager.isRegisteredToBackend() success");
            if (mManager.isRfInterfaceSupported(RfInterface.BLE) && !mManager.isRfInterfaceActive(RfInterface.BLE)) {
                mManager.activateRfInterface(RfInterface.BLE);
            }
        }
    }

    /**
     * All six registrations share one try block, so an exception from one of them skips the ones
     * after it and is only logged.
     */
    public void registerListeners() {
        if (mManager == null) {
            return;
        }
        try {
            mManager.registerForSynchronizeEvents(this);
            mManager.registerForRegistrationEvents(this);
            mManager.registerForReaderEvents(this);
            mManager.registerForFileEvents(this);
            mManager.registerForPasswordEvents(this);
            mManager.registerForSdkEvents(this);
        } catch (LegicMobileSdkException lmse) {
            Log.v(LOG_TAG, "Could not register listener: " + lmse.getLocalizedMessage());
        }
    }

    public void unregisterListeners() {
        if (mManager == null) {
            return;
        }
        // Removes every registration of this activity in one call.
        mManager.unregisterAnyEvents(this);
    }

    /**
     * Logs the reason of a failed SDK action.
     */
    protected void handleSdkErrors(LegicMobileSdkStatus status) {
        // A successful status logs nothing here. The add, remove and unregister done events pass
        // their status in so that failures get their error name and reason.
        if (!status.isSuccess()) {
            Log.v(LOG_TAG, "An action failed with the following error: " + status.getError().name()
                    + "\nFull error description:\n" + status.getReason());
        }
    }

    @Override
    public void backendSynchronizeStartEvent() {
        // MainActivityTest looks for this exact text to see that a push made the SDK synchronise.
        Log.v(LOG_TAG, "Synchronize started");
    }

    @Override
    public void backendFileChangedEvent(LegicNeonFile file) {
        Log.v(LOG_TAG, "File changed -> file " + file);
    }

    @Override
    public void backendRequestAddFileDoneEvent(LegicMobileSdkStatus status) {
        Log.v(LOG_TAG, "Backend Request add file done with status " + status);
        handleSdkErrors(status);
    }

    @Override
    public void backendRequestRemoveFileDoneEvent(LegicMobileSdkStatus status) {
        Log.v(LOG_TAG, "Backend Request remove file done with status " + status);
        handleSdkErrors(status);
    }

    @Override
    public void backendUnregisterDoneEvent(LegicMobileSdkStatus status) {
        Log.v(LOG_TAG, "Unregister done with status " + status);
        handleSdkErrors(status);
    }

    @Override
    public void readerConnectEvent(long id, LegicMobileSdkFileAddressingMode mode, int readerType, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Reader connect event, id : " + id + "/" + mode + " Reader Type: " + readerType
                + " interface:" + rfInterface);
    }

    @Override
    public void readerReadFileEvent(LegicNeonFile legicFile, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Reader read Event on file  " + legicFile + " on interface " + rfInterface);
    }

    @Override
    public void readerWriteFileEvent(LegicNeonFile legicFile, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Reader write Event on file  " + legicFile + " on interface " + rfInterface);
    }

    @Override
    public void readerLcMessageEvent(byte[] data, LcMessageMode mode, RfInterface rfInterface) {
        // The payload bytes are logged as spaced hex, for example "00 1F A0", by
        // Utils.dataToByteString.
        Log.v(LOG_TAG, "LC message event data: " + Utils.dataToByteString(data) + " mode: " + mode
                + " on interface " + rfInterface);
    }

    @Override
    public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface) {
        Log.v(LOG_TAG, "LC message polling event, mode: " + mode + " on interface " + rfInterface);
    }

    @Override
    public void readerPasswordRequestEvent(byte[] data, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Password request with bytes " + Utils.dataToByteString(data) + " interface:" + rfInterface);
    }

    @Override
    public void sdkActivatedEvent(long identifier, LegicMobileSdkFileAddressingMode mode, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Interface activated, Identifier: " + identifier + " mode: " + mode + " interface:" + rfInterface);
    }

    @Override
    public void sdkDeactivatedEvent(long id, LegicMobileSdkFileAddressingMode mode, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Interface deactivated, Identifier: " + id + " mode: " + mode + " interface:" + rfInterface);
    }

    @Override
    public void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState rfInterfaceState) {
        Log.v(LOG_TAG, "Interface changed interface:" + rfInterface + " new state: " + rfInterfaceState);
    }
}
