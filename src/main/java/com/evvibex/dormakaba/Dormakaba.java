/*
 * Connects a web page's JavaScript to the LEGIC mobile SDK so the device can be registered,
 * receive mobile key files and activate one of them for BLE reader access. The flow starts when
 * the page calls userRegistration. That sends a registerEndpoint request through Retrofit, and a
 * successful reply fills Settings with the app id and technical credentials. initSdk and
 * registerStep1 then start the SDK and begin registration. The SDK's registration events carry on
 * to registerStep2, BLE activation, push setup and a mobileKey request, whose success triggers a
 * backend sync that ends with the first DEPLOYED file being activated. All of this shares one
 * singleton's state (mManager, mActivity, androidId, a static invitation code and a static guard
 * flag), so setActivityContext must run before the page calls in, and initSdk must run before most
 * manager calls.
 */
package com.evvibex.dormakaba;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evvibex.dormakaba.model.RegistrationRequest;
import com.evvibex.dormakaba.model.RegistrationResponse;
import com.evvibex.dormakaba.model.RequestHeader;
import com.evvibex.dormakaba.model.RequestPayload;
import com.evvibex.dormakaba.model.ResponsePayload;
import com.evvibex.dormakaba.network.ApiInterface;
import com.evvibex.dormakaba.network.RestApiClient;
import com.evvibex.dormakaba.service.GcmRegistrationIntentService;
import com.evvibex.dormakaba.util.BLEDataHandler;
import com.evvibex.dormakaba.util.SharedPrefUtils;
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
import com.legic.mobile.sdk.api.types.LegicMobileSdkErrorReason;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkPushType;
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode;
import com.legic.mobile.sdk.api.types.LegicNeonFileState;
import com.legic.mobile.sdk.api.types.RfInterface;
import com.legic.mobile.sdk.api.types.RfInterfaceState;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One object implements all six SDK listener interfaces, so registerListeners can pass this for
 * every event kind, and each callback below is the handler for its event.
 */
public class Dormakaba implements LegicMobileSdkSynchronizeEventListener, LegicMobileSdkRegistrationEventListener, LegicReaderEventListener,
        LegicNeonFileEventListener, LegicMobileSdkPasswordEventListener, LegicMobileSdkEventListener {
    public static final int PERMISSIONS_REQUEST_LOCATION = 99;
    private static final String LOG_TAG = "DORMAKABA-LEGIC-SDK";
    /**
     * Created lazily by getInstance and then reused, so every caller shares the same manager,
     * activity and registration state.
     */
    private static Dormakaba dormakabaInstance;
    /**
     * Guard for completeRegistration. It is set to true before a request is sent, and it stays
     * true only after a successful response with a body. It is reset by failures, unsuccessful or
     * empty responses, and clearedSharedPref, so repeated userRegistration calls are ignored while
     * one is pending or has succeeded.
     */
    private static boolean responseTokenGlobal = false;
    /**
     * Invitation code stored by registerStep1 and read by backendRegistrationStartDoneEvent, which
     * hands it to registerStep2. While it is still the empty string, registerStep2 sends nothing.
     */
    private static String TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE = "";
    /**
     * Set from the Android secure ID in setActivityContext. It forms the suffix of the device UUID
     * in registerStep1 and is also sent as deviceUUID in the registerEndpoint payload.
     */
    private String androidId;
    private ApiInterface apiInterface;
    private Activity mActivity = null;
    /**
     * Null until initSdk assigns it. Only registerListeners, unregisterListeners and
     * unregisterLegicMobileSdkManager check for null; the other uses expect initSdk to have run.
     */
    protected LegicMobileSdkManager mManager;

    /**
     * Private so that instances come only from getInstance.
     */
    private Dormakaba() {

    }

    public static Dormakaba getInstance() {
        if (dormakabaInstance == null) {
            dormakabaInstance = new Dormakaba();
        }
        return dormakabaInstance;
    }

    /**
     * Must be called before registration or any JavaScript call, because mActivity backs the
     * dialogs, the launching intent, the push service start and the connectivity check, and
     * androidId feeds both registration requests.
     */
    public void setActivityContext(Activity act) {
        mActivity = act;
        androidId = Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.v(LOG_TAG, "setActivityContext() Android UUID : " + androidId);
        Log.v(LOG_TAG, "setActivityContext() Token : " + Utils.getPushToken());
    }

    /**
     * Register Listeners after connection
     */
    public void registerListeners() {
        // Before initSdk there is no manager to register with, so the method returns without doing
        // anything.
        if (mManager == null) {
            return;
        }
        // All six registrations share one try block, so an exception from one skips the ones after
        // it; the failure is only logged.
        try {
            mManager.registerForSynchronizeEvents(this);
            mManager.registerForRegistrationEvents(this);
            mManager.registerForReaderEvents(this);
            mManager.registerForFileEvents(this);
            mManager.registerForPasswordEvents(this);
            mManager.registerForSdkEvents(this);

        } catch (LegicMobileSdkException lmse) {
            Log.v(LOG_TAG,"Could not register listener: " + lmse.getLocalizedMessage());
        }
    }

    public void unregisterListeners() {
        if (mManager == null) {
            return;
        }
        // unregisterAnyEvents removes this listener from every event kind in a single call, so no
        // per-kind cleanup is needed.
        mManager.unregisterAnyEvents(this);
    }

    @Override
    public void backendFileChangedEvent(LegicNeonFile file) {
        Log.v(LOG_TAG,"File changed -> file " + file);
        // Only a change to DEPLOYED raises a dialog; every other state change is just logged.
        if (file.getFileState() == LegicNeonFileState.DEPLOYED) {
            displayAlertDialog("File is now in DEPLOYED state");
        }
    }

    @Override
    public void backendRequestAddFileDoneEvent(LegicMobileSdkStatus status) {
        // On success the status is shown and logged; on failure handleSdkErrors logs the reason by
        // type and shows the full description.
        if (status.isSuccess()) {
            displayAlertDialog("Backend Request add file done with status " + status);
            Log.v(LOG_TAG,"Backend Request add file done with status " + status);
        } else {
            handleSdkErrors(status);
        }
    }

    @Override
    public void backendRequestRemoveFileDoneEvent(LegicMobileSdkStatus status) {
        // Same pattern as the add-file event: a dialog on success, handleSdkErrors otherwise.
        if (status.isSuccess()) {
            displayAlertDialog("Backend Request remove file done with status " + status);
            Log.v(LOG_TAG,"Backend Request remove file done with status " + status);
        } else {
            handleSdkErrors(status);
        }
    }

    @Override
    public void readerReadFileEvent(LegicNeonFile legicFile, RfInterface rfInterface) {
        Log.v(LOG_TAG,"Reader read Event on file  " + legicFile + " on interface " + rfInterface);
        displayAlertDialog("Reader read Event on file  " + legicFile + " on interface " + rfInterface);
        //react to reading event by sending an LC message to the reader
        byte[] msgdata = {0, 1, 1};
        // Each read event is answered with the same three-byte LC message, sent in
        // ENCRYPTED_MACED_FILE_KEYS mode on the interface the read arrived on. A send failure is
        // shown in a dialog and not thrown back to the SDK.
        LcMessageMode mode = LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
        try {
            mManager.sendLcMessage(msgdata, mode, rfInterface);
        } catch (LegicMobileSdkException e) {
            displayAlertDialog("In readerReadFileEvent() LegicMobileSdkException: "+ e.getMessage());
        }
    }

    @Override
    public void readerWriteFileEvent(LegicNeonFile legicFile, RfInterface rfInterface) {
        Log.v(LOG_TAG,"Reader write Event on file  " + legicFile + " on interface " + rfInterface);
        displayAlertDialog("Reader write Event on file  " + legicFile + " on interface " + rfInterface);
        //no usual need for app developer to react to this event
    }

    @Override
    public void readerLcMessageEvent(byte[] data, LcMessageMode mode, RfInterface rfInterface) {
        Log.v(LOG_TAG,"in readerLcMessageEvent()");
        Log.v(LOG_TAG,"LC message event data: " + Utils.dataToByteString(data) + " mode: " + mode + " on interface " + rfInterface);
        displayAlertDialog("LC message event data: " + Utils.dataToByteString(data) + " mode: " + mode + " on interface " + rfInterface);
        // BLEDataHandler parses the lock's reply. isAccessGranted picks the first line of the
        // outcome, and the raw and interpreted forms are appended below it. The interpreted form
        // is built with mActivity passed in.
        final BLEDataHandler bleDataHandler = new BLEDataHandler(data);
        String outcomeString = (bleDataHandler.isAccessGranted() ? "Door unlocked!!!\n" : "Door unlock failed!!!\n");
        outcomeString += "Raw Message from Lock:\n" + bleDataHandler.getMessageString() + "\n";
        outcomeString += "Interpreted Message from Lock:\n" + bleDataHandler.getInterpretedMessageString(mActivity) + "\n";
        Log.v(LOG_TAG,outcomeString);
        displayAlertDialog(outcomeString);
    }


    @Override
    public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rfInterface) {
        Log.v(LOG_TAG,"LC message polling event, mode: " + mode + " on interface " + rfInterface);
        //no usual need for app developer to react to this event
    }

    @Override
    public void readerConnectEvent(long id, LegicMobileSdkFileAddressingMode mode, int readerType, RfInterface rfInterface) {
        Log.v(LOG_TAG,"Reader connect event, id : " + id + "/" + mode + " Reader Type: " + readerType +
                " interface:" + rfInterface
        );
    }

    @Override
    public void backendRegistrationStartDoneEvent(LegicMobileSdkStatus status) {
        // Step 1 is done, so step 2 is driven here with the invitation code that registerStep1
        // stored. If registerStep1 never ran, the code is empty and registerStep2 does nothing.
        if (status.isSuccess()) {
            //registration step 1 (initiateRegistration) has finished
            Log.v(LOG_TAG,"Registration Step1 status[" + status + "] & token[" + TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE + "]");

            // Complete the registration with the token received from the connector.
            registerStep2(TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE);
        } else {
            handleSdkErrors(status);
        }
    }

    @Override
    public void backendRegistrationFinishedDoneEvent(LegicMobileSdkStatus status) {
        if (status.isSuccess()) {
            Log.v(LOG_TAG,"Registration Step 2 done with status " + status);

            try {
                // Registration is checked again after a successful status. BLE is activated only
                // when the device is registered, the SDK supports BLE and BLE is not already
                // active.
                if (!mManager.isRegisteredToBackend()) {
                    //TODO : Implement registration failed
                    Log.v(LOG_TAG,"Failed Registration : TODO");
                } else {
                    Log.v(LOG_TAG,"mManager.isRegisteredToBackend() success");
                    //Activate BLE Interface
                    if (mManager.isRfInterfaceSupported(RfInterface.BLE) && !mManager.isRfInterfaceActive(RfInterface.BLE)) {
                        mManager.activateRfInterface(RfInterface.BLE);
                    }
                }

                // If the activity was launched from a notification, its intent carries
                // PushReceived=true and is passed to handlePushMessage. getBooleanExtra defaults
                // to false, so a missing extra also skips this.
                final Intent intent = mActivity.getIntent();
                if (intent.hasExtra("PushReceived") && intent.getBooleanExtra("PushReceived", false)) {
                    Log.v(LOG_TAG,"Application started from notification, handling push message");
                    mManager.handlePushMessage(intent);
                }

                // Push registration starts whatever the registration check said above, but the
                // mobile key request below runs only when the device is registered.
                registerForPushMessages();
                //Now we can open locks
                if (mManager.isRegisteredToBackend()) {
                    Log.v(LOG_TAG,"isRegisteredToBackend : SUCCESS");
                    // Sends the mobileKey request. Its success triggers synchronizeWithBackend,
                    // whose done event lists the files and activates the first deployed one.
                    handleMobileKeysTransactionCompleted();
                }
            } catch (LegicMobileSdkException lmse) {
                Log.v(LOG_TAG, lmse.getLocalizedMessage());
            }
        } else {
            handleSdkErrors(status);
        }
    }

    private void registerForPushMessages() {
        // Starts GcmRegistrationIntentService with mActivity as context. The work runs in that
        // service, so this method returns at once.
        final Intent intent = new Intent(mActivity, GcmRegistrationIntentService.class);
        mActivity.startService(intent);
        Log.v(LOG_TAG,"Registering for push in background...");
    }

    @Override
    public void backendUnregisterDoneEvent(LegicMobileSdkStatus status) {
        if (status.isSuccess()) {
            Log.v(LOG_TAG,"Unregister done with status " + status);
        } else {
            handleSdkErrors(status);
        }
    }

    @Override
    public void backendSynchronizeStartEvent() {
        Log.v(LOG_TAG,"Synchronize started");
    }

    @Override
    public void backendSynchronizeDoneEvent(LegicMobileSdkStatus status) {
        // A successful sync leads straight to getAllFiles, which logs the files and activates the
        // first deployed one; a failed sync goes to handleSdkErrors.
        if (status.isSuccess()) {
            Log.v(LOG_TAG,"Synchronize done with status " + status);

            //We also get the files after the synchronization was complete
            getAllFiles();
        } else {
            handleSdkErrors(status);
        }
    }

    /**
     * Logs each file with a 1-based index and its state, adding the id and metadata only for files
     * with a non-empty id. It stops at the first DEPLOYED file and calls activateFile, which reads
     * the list again and picks the first deployed file itself. For example, with states [PENDING,
     * DEPLOYED, DEPLOYED], indices 1 and 2 are logged and the second file is activated.
     */
    public void getAllFiles() {
        try {
            int cnt = 1;
            String info;
            List<LegicNeonFile> fileList = mManager.getAllFiles();
            for (LegicNeonFile crntLegicNeonFile : fileList) {
                info = "Index: " + cnt++;
                info += "\nState: " + crntLegicNeonFile.getFileState().toString();
                // A file with an empty id gets neither the id line nor its metadata entries in the
                // log.
                if (crntLegicNeonFile.getFileId().length > 0) {

                    info += "\nFile Id: " + Utils.dataToByteString(crntLegicNeonFile.getFileId());
                    for (String meta : crntLegicNeonFile.getMetaData().keySet()) {
                        info += "\n" + meta + ": " + crntLegicNeonFile.getMetaData().get(meta).getStringValue();
                    }
                }
                Log.v(LOG_TAG,info);
                if (crntLegicNeonFile.getFileState() == LegicNeonFileState.DEPLOYED) {
                    activateFile();
                    break;
                }
            }
        } catch (LegicMobileSdkException e) {
            Log.v(LOG_TAG,"Error getting files from sdk: " + e.getLocalizedMessage());

        }
    }

    @Override
    public void readerPasswordRequestEvent(byte[] data, RfInterface rfInterface) {
        Log.v(LOG_TAG, "Password request with bytes " + Utils.dataToByteString(data) + " interface:" + rfInterface);
    }

    @Override
    public void sdkActivatedEvent(long identifier, LegicMobileSdkFileAddressingMode mode, RfInterface rfInterface) {
        //Here you could start to do some BLE scanning for example...
        Log.v(LOG_TAG,"Interface activated, Identifier: " + identifier + " mode: " + mode + " interface:" + rfInterface);
    }

    @Override
    public void sdkDeactivatedEvent(long id, LegicMobileSdkFileAddressingMode mode, RfInterface rfInterface) {
        //Here you could stop the BLE you have previously started
        Log.v(LOG_TAG,"Interface deactivated, Identifier: " + id + " mode: " + mode + " interface:" + rfInterface);
    }

    @Override
    public void sdkRfInterfaceChangeEvent(RfInterface rfInterface, RfInterfaceState rfInterfaceState) {
        //This is just a notification
        Log.v(LOG_TAG,"Interface changed interface:" + rfInterface + " new state: " + rfInterfaceState);
    }

    /**
     * Logs and shows the reason of a failed SDK action (synchronize/open lock/register).
     */
    private void handleSdkErrors(LegicMobileSdkStatus status) {
        // Callers pass only failed statuses here; the check makes a successful status a no-op.
        if (!status.isSuccess()) {
            LegicMobileSdkErrorReason reason = status.getReason();
            Log.v(LOG_TAG,"An action failed with the following error: " + status.getError().name());
            // The reason type decides which code is logged: SDK_ERROR uses getSdkErrorCode, while
            // BACKEND_ERROR and HTTP_ERROR use getErrorCode.
            switch (reason.getReasonType()) {
                case SDK_ERROR:
                    Log.v(LOG_TAG,"SDK internal error:\n"
                            + "You probably tried actions that are not allowed (unsupported interfaces, activation of non-deployed files, invalid data).");
                    Log.v(LOG_TAG,"SDK error code: " + reason.getSdkErrorCode());

                    break;
                case BACKEND_ERROR:
                    Log.v(LOG_TAG,"Backend error:\n"
                            + "This is usually caused by invalid configuration data (invalid mobileAppId), incorrect requests (wrong state, not registered) or by problems on the backend system.");
                    Log.v(LOG_TAG,"Back-end error code (LEGIC Connect): " + reason.getErrorCode());

                    break;
                case HTTP_ERROR:
                    Log.v(LOG_TAG,"HTTP error:\n"
                            + "This could be caused by connection or authentication problems, please check your configuration and/or your network settings.");

                    Log.v(LOG_TAG,"HTTP Error code: " + reason.getErrorCode());
                    break;
                default: //Added for completeness but should never happen
                    Log.v(LOG_TAG,"Unknown error reason: " + reason.toString());
                    break;
            }

            // Whatever the branch, the full reason is both logged and shown, so the user always
            // sees a dialog for a failed action.
            Log.v(LOG_TAG,"Full error description:\n" + reason);
            displayAlertDialog("Full error description:\n" + reason);
        }
    }

    /**
     * Builds the device UUID as mobileAppID + "-" + androidId; for example, app id "42" and
     * android id "abc" give "42-abc". The interface list holds BLE only if the SDK reports
     * support; if that check throws, the list stays empty and registration still proceeds. The
     * push token comes from Utils and is passed with push type GCM.
     */
    public void registerStep1(String mobileAppID, String tokenAfterCustomRegistrationResponse) {
        /*
         * Call initiateRegistration
         */
        Log.v(LOG_TAG,"registerStep1() Android UUID : " + androidId);
        String deviceUUID = mobileAppID+"-"+ androidId;
        List<RfInterface> ifaces = new ArrayList<>();
        try {
            if (mManager.isRfInterfaceSupported(RfInterface.BLE)) {
                ifaces.add(RfInterface.BLE);
            }

        } catch (LegicMobileSdkException e) {
            Log.v(LOG_TAG,"Exception during registration: " + e.getLocalizedMessage());

        }

        String firebasetoken = Utils.getPushToken();
        mManager.initiateRegistration(deviceUUID, ifaces,
                com.evvibex.dormakaba.util.Settings.lcConfirmationMethod, firebasetoken, LegicMobileSdkPushType.GCM);

        // The invitation code is kept for backendRegistrationStartDoneEvent, which passes it to
        // registerStep2 when the SDK reports step 1 as done.
        TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE = tokenAfterCustomRegistrationResponse;
    }

    public void registerStep2(String token) {
        /*
         * Call Registration with code received from backend
         */
        if (!"".equals(token)) {
            // Only a non-empty token is sent to the SDK; the empty string left by an incomplete
            // step 1 results in no call.
            mManager.register(token);
        }
    }

    /**
     * Gets the manager from Utils with mActivity, then calls registerListeners both before and
     * after the start check. The SDK is started only if it is not already running. The app id and
     * technical credentials it starts with are read from Settings, which completeRegistration
     * fills from the registerEndpoint response first. Any SDK exception goes to the caller.
     */
    protected void initSdk() throws LegicMobileSdkException {

        //Init LEGIC Mobile Sdk
        mManager = Utils.getSdkManager(mActivity);
        registerListeners();
        // A running SDK is left as is, so calling initSdk again does not restart it with new
        // credentials.
        if (!mManager.isStarted()) {
            //Start the SDK if it is not running
            mManager.start(com.evvibex.dormakaba.util.Settings.mobileAppId,
                    com.evvibex.dormakaba.util.Settings.mobileAppTechUser,
                    com.evvibex.dormakaba.util.Settings.mobileAppTechPassword,
                    "https://api.legicconnect.com/public");

        }
        registerListeners();

        // LC project addressing is switched on during every init, before any file is activated or
        // set as the LC project default.
        mManager.setLcProjectAddressingMode(true);
        // A device that is already registered gets BLE activated here at init, the same way a
        // fresh registration does in backendRegistrationFinishedDoneEvent.
        if (mManager.isRegisteredToBackend()) {
            Log.v(LOG_TAG,"mManager.isRegisteredToBackend() success");

            //Activate BLE Interface
            if (mManager.isRfInterfaceSupported(RfInterface.BLE) && !mManager.isRfInterfaceActive(RfInterface.BLE)) {
                mManager.activateRfInterface(RfInterface.BLE);
            }
        }
    }

    public JavaScriptInterface getJavascriptinterface() {
        return new JavaScriptInterface();
    }

    /**
     * Does nothing when the SDK was never initialised. Otherwise it asks the SDK to unregister,
     * and the result arrives in backendUnregisterDoneEvent.
     */
    private void unregisterLegicMobileSdkManager() {
        if (mManager == null) {
            return;
        }

        mManager.unregister();
    }

    /**
     * Each file is deactivated in its own try block, so one failure is logged and the loop moves
     * on. The outer catch covers only getAllFiles itself failing.
     */
    public void deactivateAllFiles() {

        Log.v(LOG_TAG,"Deactivate all files");
        List<LegicNeonFile> fileList;
        try {
            fileList = mManager.getAllFiles();

            for (LegicNeonFile crntLegicNeonFile : fileList) {
                try {
                    mManager.deactivateFile(crntLegicNeonFile);
                    Log.v(LOG_TAG,"Files deactivated.");
                } catch (Exception e) {
                    Log.v(LOG_TAG,e.getLocalizedMessage());
                }
            }
        } catch (LegicMobileSdkException e) {
            Log.v(LOG_TAG,e.getLocalizedMessage());
        }
    }

    /**
     * Works on its own ArrayList copy, so removeIf does not change the list the SDK returned.
     * After filtering only DEPLOYED files remain, and the first of them is used.
     */
    private void activateFile() {
        Log.v(LOG_TAG,"in activateFile()");
        List<LegicNeonFile> fileList = null;
        try {
            fileList = new ArrayList<>(mManager.getAllFiles());
            //Always use the first deployed file
            fileList.removeIf(file -> file.getFileState() != LegicNeonFileState.DEPLOYED);
            // An empty filtered list, meaning no deployed files at all, shows the "does not exist"
            // dialog. For example, states [PENDING, DEPLOYED, DEPLOYED] filter down to two files,
            // and the first is activated.
            if (1 <= fileList.size()) {
                final LegicNeonFile f = fileList.get(0);
                Log.v(LOG_TAG,"file Id " + Utils.dataToByteString(f.getFileId()));

                // isActivated is read before activateFile runs, so the dialog shows the file's
                // state from before this activation.
                displayAlertDialog("Called mManager.activateFile(f); and checked f.isActivated()==" + f.isActivated());
                //Activate only the first deployed file in the list
                try {
                    mManager.activateFile(f);
                    Log.v(LOG_TAG,"mManager.activateFile(f); called");
                    //We use the mManager after the call to switch it to default
                    mManager.setDefault(f, LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                    Log.v(LOG_TAG,"mManager.setDefault(f, LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT, true); called");
                    //Offer deactivation after a delay
                    Handler handle = new Handler();
                    handle.postDelayed(() -> {
                        displayDeactivateDialog("Deactivate File?");
                    }, 20000);
                } catch (LegicMobileSdkException e) {
                    Log.v(LOG_TAG,e.getLocalizedMessage());
                    displayAlertDialog("LegicMobileSdkException1:" + e.getLocalizedMessage());
                }
            } else {
                Log.v(LOG_TAG,"File referenced by index does not exist");
                displayAlertDialog("File referenced by index does not exist");
            }
        } catch (LegicMobileSdkException e) {
            Log.v(LOG_TAG,e.getLocalizedMessage());
            displayAlertDialog("LegicMobileSdkException2:" + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a mobileKey request from the session token and reservation number stored in
     * SharedPrefUtils, with an empty payload. userRegistration or getMobileKey must have stored
     * those values beforehand.
     */
    private void handleMobileKeysTransactionCompleted() {
        RegistrationRequest objRegistrationRequest = new RegistrationRequest();
        RequestHeader objRequestHeader = new RequestHeader();
        RequestPayload objRequestPayload = new RequestPayload();

        objRequestHeader.setSessionToken(SharedPrefUtils.getSharedInstance().getSessionToken());
        objRequestHeader.setAction("mobileKey");
        objRequestHeader.setReservationNumber(SharedPrefUtils.getSharedInstance().getReservationNumber());

        objRegistrationRequest.setHeader(objRequestHeader);
        objRegistrationRequest.setPayload(objRequestPayload);

        getMobileKeys(objRegistrationRequest);
    }

    /**
     * Builds a Retrofit client on every call, with the base URL formed from the stored connector
     * IP, and sends the request asynchronously. A successful HTTP response only triggers
     * synchronizeWithBackend and its body is not read; a failure is only logged, with cancellation
     * told apart from other errors.
     */
    public void getMobileKeys(RegistrationRequest objRegistrationRequest) {

        Log.i(LOG_TAG,"Registration API to get Mobile key : " + objRegistrationRequest.toString());

        apiInterface = RestApiClient.getClient(
                "http://" + SharedPrefUtils.getSharedInstance().getConnectorIP() + "/AssaAbloyWebApp/"
        ).create(ApiInterface.class);

        Call<RegistrationResponse> call = apiInterface.register(objRegistrationRequest);

        call.enqueue(new Callback<RegistrationResponse>() {
            @Override
            public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {

                // Non-2xx responses lead to no sync and no log line.
                if (response.isSuccessful()) {

                    mManager.synchronizeWithBackend();
                    Log.i(LOG_TAG,"In Mobile Key API Response ");
                }
            }

            @Override
            public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                Log.i(LOG_TAG,"Calling callJavascriptMethod(0) ");

                if (call.isCanceled()) {
                    Log.e(LOG_TAG,"request was aborted");
                } else {
                    Log.e(LOG_TAG,"Unable to submit API : " + t);
                }
            }
        });
    }

    /**
     * The guard flag is set before the request is sent, so a second call made while the first is
     * still pending returns without sending anything.
     */
    public void completeRegistration(RegistrationRequest objRegistrationRequest) {

        if (!responseTokenGlobal) {
            responseTokenGlobal = true;
            Log.v(LOG_TAG,"Registration API to get Invitation code : " + objRegistrationRequest.toString());

            apiInterface = RestApiClient.getClient(
                    "http://" + SharedPrefUtils.getSharedInstance().getConnectorIP() + "/AssaAbloyWebApp/"
            ).create(ApiInterface.class);

            Call<RegistrationResponse> call = apiInterface.register(objRegistrationRequest);

            call.enqueue(new Callback<RegistrationResponse>() {
                @Override
                public void onResponse(Call<RegistrationResponse> call, Response<RegistrationResponse> response) {
                    // The flag stays true only for a successful response with a body; anything
                    // else clears it, so a later userRegistration can try again.
                    responseTokenGlobal = response.isSuccessful() && response.body() != null;

                    if (response.isSuccessful()) {
                        if (response.body() != null) {

                            ResponsePayload responsePayload = response.body().getPayload();
                            Log.v(LOG_TAG,"Response body payload : " + responsePayload.toString());

                            String invitationCode = responsePayload.getInvitationCode();
                            String mobileAppId = responsePayload.getMobileAppId();
                            // The response's mobileAppId must be a decimal string that fits in a
                            // long, as Long.parseLong rejects anything else. These Settings fields
                            // are written before initSdk because initSdk starts the SDK with them.
                            com.evvibex.dormakaba.util.Settings.mobileAppId = Long.parseLong(mobileAppId);
                            com.evvibex.dormakaba.util.Settings.mobileAppTechUser = responsePayload.getMobileAppTechUser();
                            com.evvibex.dormakaba.util.Settings.mobileAppTechPassword = responsePayload.getMobileAppTechPassword();
                            com.evvibex.dormakaba.util.Settings.gcm_project_id = responsePayload.getGcmProjectId();
                            try {
                                //Init Sdk and register for sync, push and everything
                                initSdk();
                                // registerStep1 gets the app id as the original string, not the
                                // parsed long, together with the invitation code it stores for
                                // step 2.
                                registerStep1(mobileAppId, invitationCode);
                            } catch (LegicMobileSdkException lmse) {
                                //Show warning
                                displayAlertDialog("Exception:" + lmse.getMessage());
                                Log.e(LOG_TAG,"Exception:" + lmse.getMessage());

                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<RegistrationResponse> call, Throwable t) {
                    responseTokenGlobal = false;
                    Log.v(LOG_TAG,"Calling callJavascriptMethod(0) ");

                    if (call.isCanceled()) {
                        Log.e(LOG_TAG,"request was aborted");
                    } else {
                        Log.e(LOG_TAG,"Unable to submit API : " + t);

                    }
                }
            });
        }
    }

    /**
     * Any exception from building or showing the dialog is logged instead of thrown, so SDK
     * callbacks that call this keep running. The OK button only dismisses the dialog.
     */
    public void displayAlertDialog(String showMessage) {
        try {
            new AlertDialog.Builder(mActivity)
                    .setTitle(LOG_TAG)
                    .setMessage(showMessage)
                    .setNegativeButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"Error displaying alert dialog : " + e);
        }
    }

    /**
     * Only the Deactivate button acts, and it calls deactivateAllFiles; dismissing the dialog any
     * other way changes nothing.
     */
    public void displayDeactivateDialog(String showMessage) {
        try {
            new AlertDialog.Builder(mActivity)
                    .setTitle(LOG_TAG)
                    .setMessage(showMessage)
                    .setNegativeButton("Deactivate", (dialog, which) -> {
                        deactivateAllFiles();
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG,"Error displaying alert dialog : " + e);
        }
    }

    /**
     * A push triggers a backend sync. Its done event then logs the files and activates the first
     * deployed one. initSdk must have run first.
     */
    public void onGCMPushReceived() {
        mManager.synchronizeWithBackend();
    }

    /**
     * Non-static, so each method reads the outer singleton's mManager, mActivity and androidId
     * directly.
     */
    public class JavaScriptInterface {

        @JavascriptInterface
        public void userRegistration(String connectorIp, String sessionToken, String reservationNumber) {
            Log.v(LOG_TAG,"In userRegistration");

            SharedPrefUtils.getSharedInstance().setConnectorIP(connectorIp);
            SharedPrefUtils.getSharedInstance().setSessionToken(sessionToken);
            SharedPrefUtils.getSharedInstance().setReservationNumber(reservationNumber);

            RegistrationRequest objRegistrationRequest = new RegistrationRequest();
            RequestHeader objRequestHeader = new RequestHeader();
            RequestPayload objRequestPayload = new RequestPayload();

            objRequestHeader.setSessionToken(SharedPrefUtils.getSharedInstance().getSessionToken());
            objRequestHeader.setAction("registerEndpoint");
            objRequestHeader.setReservationNumber(SharedPrefUtils.getSharedInstance().getReservationNumber());

            objRequestPayload.setDeviceUUID(androidId);
            objRequestPayload.setFirebaseDeviceId(Utils.getPushToken());

            objRegistrationRequest.setHeader(objRequestHeader);
            objRegistrationRequest.setPayload(objRequestPayload);

            completeRegistration(objRegistrationRequest);
        }

        @JavascriptInterface
        public boolean isEndpointSetupComplete() {
            Log.v(LOG_TAG,"In isEndpointSetupComplete");
            try {

                if (mManager.isRegisteredToBackend()) {
                    return true;
                } else {
                    return false;
                }

            } catch (Exception e) {
                Log.v(LOG_TAG,"In isEndpointSetupComplete error:" +e.getMessage());

                return false;
            }
        }

        @JavascriptInterface
        public int getNumberOfMobileKeys() {
            Log.v(LOG_TAG,"In getNumberOfMobileKeys");
            int numberOfMobileKeys = 0;
            try {
                mManager.synchronizeWithBackend();
                List<LegicNeonFile> fileList;
                int cnt = 1;
                String info;
                fileList = mManager.getAllFiles();
                for (LegicNeonFile crntLegicNeonFile : fileList) {
                    info = "Index: " + cnt++;
                    info += "\nState: " + crntLegicNeonFile.getFileState().toString();
                    if (LegicNeonFileState.DEPLOYED == crntLegicNeonFile.getFileState()) {
                        ++numberOfMobileKeys;
                    }
                    if (crntLegicNeonFile.getFileId().length > 0) {

                        info += "\nFile Id: " + Utils.dataToByteString(crntLegicNeonFile.getFileId());
                        for (String meta : crntLegicNeonFile.getMetaData().keySet()) {
                            info += "\n" + meta + ": " + crntLegicNeonFile.getMetaData().get(meta).getStringValue();
                        }
                    }
                    Log.v(LOG_TAG,info);
                    displayAlertDialog("FileInfo:[" + info + "]");
                }

            } catch (LegicMobileSdkException e) {
                Log.e(LOG_TAG,"Error getting files from sdk: " + e.getLocalizedMessage());
                return 0;
            }
            return numberOfMobileKeys;
        }

        @JavascriptInterface
        public void getMobileKey(String connectorIP, String sessionToken, String reservationNumber) {
            Log.v(LOG_TAG,"In getMobileKey");

            SharedPrefUtils.getSharedInstance().setConnectorIP(connectorIP);
            SharedPrefUtils.getSharedInstance().setSessionToken(sessionToken);
            SharedPrefUtils.getSharedInstance().setReservationNumber(reservationNumber);

            handleMobileKeysTransactionCompleted();
        }

        @JavascriptInterface
        public void openLock() {

            Log.v(LOG_TAG,"In openLock");
            StringBuilder statusStrings = new StringBuilder();
            try {

                statusStrings.append("\nBLE Role:    ").append(mManager.getCurrentBleRole())
                        .append("\nBLE Supported: ").append(mManager.isRfInterfaceSupported(RfInterface.BLE))
                        .append("\nBLE Enabled:  ").append(mManager.isRfInterfaceHardwareEnabled(RfInterface.BLE))
                        .append("\nBLE Active:   ").append(mManager.isRfInterfaceActive(RfInterface.BLE))
                        .append("\nDevice Id:   ").append(mManager.isRfInterfaceActive(RfInterface.BLE));
            } catch (LegicMobileSdkException mobileSdkException) {
                mobileSdkException.printStackTrace();
            }
            // activateFile() activates the mobile key so the lock can be opened
            activateFile();
        }

        @JavascriptInterface
        public void stopScan() {
            Log.v(LOG_TAG,"In stopScan");
        }


        @JavascriptInterface
        public boolean isNetworkEnabled() {
            Log.v(LOG_TAG,"In isNetworkEnabled");
            boolean isEnabled = false;
            ConnectivityManager networkManager =
                    (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = networkManager.getActiveNetworkInfo();

            if (ni != null && ni.isConnected()) {
                isEnabled = true;
            }
            return isEnabled;
        }

        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            Log.v(LOG_TAG,"In isBluetoothEnabled");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                return false;
            } else if (!bluetoothAdapter.isEnabled()) {
                return false;
            }
            return true;
        }

        @JavascriptInterface
        public void clearedSharedPref() {
            Log.v(LOG_TAG,"In clearedSharedPref");
            SharedPrefUtils.getSharedInstance().clearPref();
            responseTokenGlobal = false;

            unregisterLegicMobileSdkManager();

        }
    }
}
