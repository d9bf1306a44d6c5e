/*
 * Bridges a web page hosted in a WebView to a mobile-key SDK (held in the inherited mManager) and
 * to a connector's REST API, so the page can register the device, get a key and open a lock over
 * BLE. The page calls methods on JavaScriptInterface; registration goes userRegistration →
 * completeRegistration → registerStep1, then the SDK callbacks backendRegistrationStartDoneEvent →
 * registerStep2 → backendRegistrationFinishedDoneEvent → handleMobileKeysTransactionCompleted →
 * getMobileKeys. getMobileKeys starts a sync poller that runs until getAllFiles sees a deployed
 * file and sets didReceivedDeployedFile. Results go back to the page as numeric codes through the
 * callJavascriptMethod overloads, which always post to the UI thread. Connection values are stored
 * in SharedPrefUtils and read back by later steps, so SharedPrefUtils must be initialized before
 * any bridge call.
 */
package com.evvibex.dormakaba;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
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
import com.legic.mobile.sdk.api.exception.LegicMobileSdkException;
import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkPushType;
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode;
import com.legic.mobile.sdk.api.types.LegicNeonFileState;
import com.legic.mobile.sdk.api.types.RfInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends BaseActivity {

    /**
     * Intent extra key checked after registration finishes; when it is present and true, the
     * launching intent is handed to mManager as a push message.
     */
    public static final String EXTRA_PUSH = "PushReceived";
    /**
     * Debugging Tag for this class.
     */
    private static final String LOG_TAG = "DORMAKABA-LEGIC-SDK";
    /**
     * Self reference used by the callbacks and Runnables to reach runOnUiThread and the intent; it
     * is set in onCreate before anything posts to it.
     */
    public MainActivity activity;
    private WebView webView;
    /**
     * Replaced on every connector call, because each call builds a new client from the connector
     * IP stored at that moment.
     */
    private ApiInterface apiInterface;
    // TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE is the value we receive from custom
    // registration
    private String TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE = "";
    /**
     * Local Android ID.
     */
    private String androidId;
    private final String TAG = "MainActivity";
    /**
     * Written from more than one place. userRegistration resets it to false, getAllFiles sets it
     * to true on the first deployed file, and the poller in
     * periodicHandlerForCheckingTheFileDeployedState reads it as its stop condition.
     */
    private boolean didReceivedDeployedFile = false;

    /**
     * Order matters here: init() must run before appView is read, and SharedPrefUtils must be
     * initialized before the page can call any bridge method that uses getSharedInstance(). An SDK
     * init failure is only printed, so the page still loads without a working manager.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        activity = this;
        androidId =
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A launch that carries cdvStartInBackground=true sends the task to the background at
        // once, while setup still runs.
        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        SharedPrefUtils.initialize(activity);

        webView = (WebView) appView.getEngine().getView();
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes JavaScriptInterface to page scripts under the global name "android", so the page
        // calls it as android.userRegistration(...). Android runs these methods on a background
        // bridge thread, not on the UI thread.
        webView.addJavascriptInterface(new JavaScriptInterface(), "android");
        loadUrl(launchUrl);

        try {
            initSdk();
        } catch (final LegicMobileSdkException e) {
            e.printStackTrace();
        }
    }

    /**
     * On every resume, the page's checkKeyPageOpen() is called first and then the inherited SDK
     * listeners are registered again. This undoes the unregisterListeners() call that a polling
     * timeout makes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        callJavascriptMethod();
        registerListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * BLEDataHandler parses the reader's raw LC message. Code 2 goes to the page when access is
     * granted; otherwise code 3 is sent together with the lock's numeric error code. The logs
     * string is built for detail but is not logged.
     */
    @Override
    public void readerLcMessageEvent(
            final byte[] data, final LcMessageMode lcMessageMode, final RfInterface rfInterface) {
        super.readerLcMessageEvent(data, lcMessageMode, rfInterface);
        Log.v(LOG_TAG, "in readerLcMessageEvent()");
        Log.v(
                LOG_TAG,
                "LC message event data: "
                        + Utils.dataToByteString(data)
                        + " mode: "
                        + lcMessageMode
                        + " on interface "
                        + rfInterface);
        String successLogs = "";

        String logs = "LC message event data: " + Utils.dataToByteString(data)
                + "\nmode: " + lcMessageMode
                + "\non interface " + rfInterface;
        BLEDataHandler responseData = new BLEDataHandler(data);
        logs += "\nLock Id Info: " + responseData.getLockIdentificationInfo();
        logs += "\nLock error code: " + responseData.getErrorCode();

        logs += "\n" + responseData.getMessageString();

        if (responseData.isAccessGranted()) {
            successLogs += "Door unlocked!!!\n";
            callJavascriptMethod(2);
        } else {
            successLogs += "Door unlock failed!!!\n";
            callJavascriptMethod(3,responseData.getErrorCode());
        }
        Log.v(LOG_TAG, successLogs);
    }

    /**
     * Callback for the first registration step. On success it sends the invitation code stored by
     * registerStep1 into the second step; if that field is still the empty default, registerStep2
     * does nothing.
     */
    @Override
    public void backendRegistrationStartDoneEvent(final LegicMobileSdkStatus status) {
        if (status.isSuccess()) {
            Log.v(LOG_TAG, "Registration Step1 status["
                    + status + "] & token[" + TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE + "]");
            registerStep2(TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE);
        } else {
            handleSdkErrors(status);
        }
    }

    /**
     * Callback for the second registration step. It runs initSdk again, replays a notification
     * launch as a push message, starts push registration, and only when mManager reports backend
     * registration does it send code 7 and request the mobile key.
     */
    @Override
    public void backendRegistrationFinishedDoneEvent(final LegicMobileSdkStatus status) {
        if (status.isSuccess()) {
            Log.v(LOG_TAG, "Registration Step 2 done with status " + status);

            try {

                initSdk();

                if (!mManager.isRegisteredToBackend()) {
                    Log.v(LOG_TAG, "Failed Registration : TODO");
                }
                final Intent intent = activity.getIntent();
                // hasExtra alone is not enough; the extra must also be true, so a launch with
                // PushReceived=false is not treated as a push.
                if (intent.hasExtra(EXTRA_PUSH)
                        && intent.getBooleanExtra(EXTRA_PUSH, false)) {
                    Log.v(
                            LOG_TAG,
                            "Application started from notification, handling push message");
                    mManager.handlePushMessage(intent);
                }
                registerForPushMessages();

                if (mManager.isRegisteredToBackend()) {
                    Log.v(LOG_TAG, "isRegisteredToBackend : SUCCESS");
                    callJavascriptMethod(7);
                    handleMobileKeysTransactionCompleted();
                }
            } catch (LegicMobileSdkException e) {
                Log.v(LOG_TAG, Objects.requireNonNull(e.getLocalizedMessage()));
            }

        } else {
            handleSdkErrors(status);
        }
    }

    @Override
    public void backendUnregisterDoneEvent(final LegicMobileSdkStatus status) {
        super.backendUnregisterDoneEvent(status);
    }

    /**
     * Calls callFromNative(i) in the page. WebView must be driven from the UI thread, and bridge
     * methods and Retrofit callbacks may run elsewhere, so the load is posted with runOnUiThread.
     * Any exception is only printed.
     */
    public void callJavascriptMethod(final int i) {
        Log.d(TAG, "callJavascriptMethod() : " + i);
        try {
            if (activity != null || webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:callFromNative(" + i + ")");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes both values as bare numbers, e.g. i=3 and errorCode=17 loads
     * javascript:callFromNative(3,17). The data string is only used for logging.
     */
    public void callJavascriptMethod(final int i, final int errorCode) {
        Log.d(TAG, "callJavascriptMethod() : "+ i + ": error: "+errorCode);
        try {
            if (activity != null || webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String data = "javascript:callFromNative('" + i +"','"+errorCode+"')";

                        Log.d(TAG, "returned string:" + data);
                        webView.loadUrl("javascript:callFromNative(" + i + "," + (errorCode) + ")");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the message as a JSON-quoted string. JSONObject.quote escapes quotes and backslashes,
     * so a message such as say "hi" becomes "say \"hi\"" and cannot break the script.
     * String.valueOf turns a null message into the text null before quoting.
     */
    public void callJavascriptMethod(final int i, final String errorMessage) {
        Log.d(TAG, "callJavascriptMethod() : "+ i + ": error: "+errorMessage);
        try {
            if (activity != null || webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String data = "javascript:callFromNative('" + i +"','"+errorMessage+"')";

                        Log.d(TAG, "returned string:" + data);
                        // The message is passed as an escaped JavaScript string literal
                        webView.loadUrl("javascript:callFromNative(" + i + ","
                                + JSONObject.quote(String.valueOf(errorMessage)) + ")");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same UI-thread posting as callJavascriptMethod, but it calls runAfterPermissionsCheck(i).
     * The shown code only sends 1, when every permission is already granted.
     */
    public void callJavascriptMethodForPermissions(final int i) {
        Log.d(TAG, "callJavascriptMethod() : " + i);
        try {
            if (activity != null || webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "webview.url called " + i);
                        webView.loadUrl("javascript:runAfterPermissionsCheck(" + i + ")");
                    }
                });
            }
        } catch (Exception e) {
            Log.d(TAG, "callJavascriptMethod() : 2 " + i);
            e.printStackTrace();
        }
    }

    /**
     * Asks the page to run checkKeyPageOpen(); it is called from onResume.
     */
    public void callJavascriptMethod() {
        try {
            if (activity != null || webView != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:checkKeyPageOpen()");
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the BLE and location permissions and asks for only the missing ones with request code
     * 0. The page is told only when nothing is missing; when a request is made, no code is sent to
     * the page here.
     */
    private void checkPermissions() {

        // Check if we already have permissions to use BLE peripherals and perform action scanning
        int PERMISSION_REQUEST_CHECK = 0;

        final String[] permissions;

        // From Android 10 (Q) on, background location is a separate permission, so it is added to
        // the list only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            permissions =
                    new String[]{
                            android.Manifest.permission.BLUETOOTH,
                            android.Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    };
        } else {
            permissions =
                    new String[]{
                            android.Manifest.permission.BLUETOOTH,
                            android.Manifest.permission.BLUETOOTH_ADMIN,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    };
        }

        boolean allPermissionsGranted = true;

        final List<String> permissionsToRequest = new ArrayList<>();
        for (final String permission : permissions) {
            Log.d(TAG, "checking Permission: " + permission);
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                allPermissionsGranted = false;
                Log.d(TAG, "missing Permission: " + permission);

                // The rationale check only logs; each missing permission is requested whether or
                // not a rationale should be shown.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    // User already denied permission once, he probably needs an explanation
                    // here on why these permissions are needed
                    Log.d(
                            TAG,
                            "User already denied permission once, he probably needs an explanation: "
                                    + permission);
                }

                permissionsToRequest.add(permission);
            }
        }
        if (!allPermissionsGranted) {

            ActivityCompat.requestPermissions(
                    this,
                    permissionsToRequest.toArray(new String[0]),
                    PERMISSION_REQUEST_CHECK);

        } else {
            Log.d(TAG, "All Permissions Granted");
            callJavascriptMethodForPermissions(1); // 1 means already allowed
        }
    }

    /**
     * First part of registration: initiates the registration with the LEGIC SDK.
     *
     * @param mobileAppId registration id received during configuration to identify
     *                    an application
     * @param invitationCode invitation code kept for the second part of registration
     */
    public void registerStep1(final String mobileAppId, final String invitationCode) {
        // Builds the SDK app id as mobileAppId + "-" + androidId, e.g. "42-abc123", so each device
        // gets its own id under one mobile app id.
        Log.v(LOG_TAG, "registerStep1() Android UUID : " + androidId);
        final String uniqueAppId = mobileAppId + "-" + androidId;

        // BLE is the only interface that is offered. If it is unsupported, or the support query
        // throws, the list stays empty and registration still starts with no RF interface.
        final List<RfInterface> rfList = new ArrayList<>();
        try {
            if (mManager.isRfInterfaceSupported(RfInterface.BLE)) {
                rfList.add(RfInterface.BLE);
            }
        } catch (final LegicMobileSdkException e) {
            Log.v(LOG_TAG, "Exception during registration: " + e.getLocalizedMessage());
        }

        final String pushToken = Utils.getPushToken();
        mManager.initiateRegistration(
                uniqueAppId,
                rfList,
                com.evvibex.dormakaba.util.Settings.lcConfirmationMethod,
                pushToken,
                LegicMobileSdkPushType.GCM);
        // Stores the invitation code in the field that backendRegistrationStartDoneEvent later
        // passes to registerStep2.
        TOKEN_AFTER_CUSTOM_REGISTRATION_RESPONSE = invitationCode;
    }

    /**
     * Second part of registration method to be called by Backend Registration Done Handler.
     *
     * @param invitationCode Invitation code needed for 2nd part of registration
     */
    public void registerStep2(final String invitationCode) {
        // An empty code, such as the field's initial value, skips the SDK register call entirely.
        if (!"".equals(invitationCode)) {
            mManager.register(invitationCode);
        }
    }


    /**
     * Register application for push messages by starting the registration service.
     */
    private void registerForPushMessages() {

        // Push registration runs in GcmRegistrationIntentService; this method only starts the
        // service and does not wait for it.
        final Intent intentService = new Intent(activity, GcmRegistrationIntentService.class);
        startService(intentService);

        Log.v(LOG_TAG, "Registering for push in background...");
    }

    /**
     * Builds a "mobileKey" request from the session token and reservation number stored by
     * userRegistration or getMobileKey, with an empty payload, and sends it through getMobileKeys.
     */
    private void handleMobileKeysTransactionCompleted() {

        final RegistrationRequest request = new RegistrationRequest();
        final RequestHeader header = new RequestHeader();
        final RequestPayload payload = new RequestPayload();

        header.setSessionToken(SharedPrefUtils.getSharedInstance().getSessionToken());
        header.setAction("mobileKey");
        header.setReservationNumber(SharedPrefUtils.getSharedInstance().getReservationNumber());
        request.setHeader(header);
        request.setPayload(payload);

        getMobileKeys(request);
    }


    /**
     * Requests a mobile key from the connector and then polls the backend for the deployed file.
     */
    public void getMobileKeys(RegistrationRequest registrationRequest) {
        Log.i(LOG_TAG, "Registration API to get Mobile key : " + registrationRequest.toString());
        String baseApiUrl = "http://" + SharedPrefUtils.getSharedInstance().getConnectorIP() + "/AssaAbloyWebApp/";
        apiInterface = RestApiClient.getClient(baseApiUrl).create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.registerNew(registrationRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response.body().string());
                        // The type of the payload field decides the branch. A string payload means
                        // the connector refused, and its header.status.msg goes to the page with
                        // code 0. An object payload starts a backend sync. A missing payload key
                        // throws JSONException, which is also reported with code 0.
                        if (jsonResponse.get("payload") instanceof String) {
                            String msg = jsonResponse
                                    .getJSONObject("header")
                                    .getJSONObject("status")
                                    .getString("msg");
                            callJavascriptMethod(0, msg);

                        } else {
                            // Starts one sync right away and then hands over to the poller. Each
                            // sync result reaches backendSynchronizeDoneEvent, which calls
                            // getAllFiles to look for a deployed file.
                            mManager.synchronizeWithBackend();
                            Log.i(LOG_TAG, "***synchronizeWithBackend() 1" + response);

                            periodicHandlerForCheckingTheFileDeployedState();
                        }

                    } catch (JSONException | IOException e) {
                        e.printStackTrace();
                        callJavascriptMethod(0, e.getMessage());
                    }
                } else {
                    Log.v(LOG_TAG, "registration failed" + response);
                    Log.v(LOG_TAG, "get mobile key failed" + response);
                    callJavascriptMethod(0, response.message());

                }
            }

            // A network failure or a cancelled call is reported to the page as code 0 with the
            // throwable's message; the cancel check only changes what is logged.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.i(LOG_TAG, "Calling callJavascriptMethod(0) ");

                Log.v(LOG_TAG, "get mobile key failed 420 " + call.toString());
                Log.v(LOG_TAG, "get mobile key failed 421 " + t.toString() + "\n" + t.getLocalizedMessage() + "\n" + t.getCause());
                callJavascriptMethod(0, t.getMessage());

                if (call.isCanceled()) {
                    Log.e(LOG_TAG, "request was aborted");
                } else {
                    Log.e(LOG_TAG, "Unable to submit API : " + t);
                }
            }
        });
    }

    /**
     * Deactivates every file in the DEPLOYED state. Each file has its own try, so one failing
     * deactivation does not stop the rest, and an error listing the files is logged and ends the
     * method.
     */
    public void deactivateAllFiles() {
        Log.v(LOG_TAG, "Deactivate all files");
        try {
            for (final LegicNeonFile file : mManager.getAllFiles()) {

                try {
                    if (file.getFileState() == LegicNeonFileState.DEPLOYED) {
                        mManager.deactivateFile(file);
                        Log.v(LOG_TAG, "Files deactivated.");
                    }
                } catch (final Exception e) {
                    Log.v(LOG_TAG, e.getLocalizedMessage());
                }
            }
        } catch (final LegicMobileSdkException e) {
            Log.v(LOG_TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Sends the "registerEndpoint" request. On success with an object payload it stores the
     * returned app settings and starts SDK registration through registerStep1. A string payload, a
     * non-2xx response or a failure sends code 0 and a message instead. A successful response with
     * no body reports nothing.
     */
    public void completeRegistration(RegistrationRequest registrationRequest) {
        Log.v(LOG_TAG, "Registration API to get Invitation code : " + registrationRequest.toString());
        String baseAPiUrl = "http://" + SharedPrefUtils.getSharedInstance().getConnectorIP() + "/AssaAbloyWebApp/";
        apiInterface = RestApiClient.getClient(baseAPiUrl).create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.registerNew(registrationRequest);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.v(LOG_TAG, "registration failed 484");
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        try {
                            JSONObject jsonResponseObject = new JSONObject(response.body().string());
                            if (jsonResponseObject.get("payload") instanceof String) {
                                String msg = jsonResponseObject
                                        .getJSONObject("header")
                                        .getJSONObject("status")
                                        .getString("msg");
                                callJavascriptMethod(0, msg);

                            } else {

                                Gson gson = new Gson();

                                // Gson maps the whole response into RegistrationResponse so the
                                // payload fields can be read as typed getters.
                                RegistrationResponse registrationResponse = gson.fromJson(jsonResponseObject.toString(), RegistrationResponse.class);
                                ResponsePayload responsePayload = registrationResponse.getPayload();

                                Log.v(LOG_TAG, "Response body payload : " + jsonResponseObject.toString());

                                final String invitationCode = responsePayload.getInvitationCode();
                                final String mobileAppId = responsePayload.getMobileAppId();
                                // The app's own Settings class is fully qualified because
                                // android.provider.Settings is imported under the same simple
                                // name. mobileAppId must parse as a long here.
                                com.evvibex.dormakaba.util.Settings.mobileAppId = Long.parseLong(mobileAppId);
                                com.evvibex.dormakaba.util.Settings.mobileAppTechUser = responsePayload.getMobileAppTechUser();
                                com.evvibex.dormakaba.util.Settings.mobileAppTechPassword = responsePayload.getMobileAppTechPassword();
                                com.evvibex.dormakaba.util.Settings.gcm_project_id = responsePayload.getGcmProjectId();
                                // The values stored in the static Settings fields just above are
                                // set before registerStep1 runs, so later SDK and push steps can
                                // read them.
                                registerStep1(mobileAppId, invitationCode);

                            }
                        } catch (JSONException | IOException e) {
                            e.printStackTrace();
                            callJavascriptMethod(0, e.getMessage());
                        }
                    }
                } else {
                    Log.v(LOG_TAG, "registration failed 502");
                    Log.v(LOG_TAG, "registration failed" + response.message());
                    callJavascriptMethod(0, response.message());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.v(LOG_TAG, "Calling callJavascriptMethod(0) ");
                Log.v(LOG_TAG, "registration failed 490 " + call.toString());
                Log.v(LOG_TAG, "registration failed 491 " + t.getMessage() + "\n" + t.getLocalizedMessage() + "\n" + t.getCause() + "\n" + t);
                callJavascriptMethod(0, t.getMessage());

                if (call.isCanceled()) {
                    Log.e(LOG_TAG, "request was aborted");
                } else {
                    Log.e(LOG_TAG, "Unable to submit API : " + t);
                }
            }
        });
    }

    /**
     * Activates the deployed file matching the stored room (and reservation) number,
     * setting it as default.
     *
     * @param DEMO if true, only the room number has to match
     */
    private void activateFileForUnlock(boolean DEMO) {

        // Looks only at DEPLOYED files and activates the first one whose metadata matches the
        // stored data, making it the default for its project. Afterwards it sends code 4 if no
        // room matched and code 8 if no reservation matched.
        Log.v(LOG_TAG, "in activateFile(): " + DEMO);
        try {
            final List<LegicNeonFile> files = mManager.getAllFiles();
            Log.v(LOG_TAG, "Total Files:" + files.size());
            boolean roomFound = false;
            boolean reservationFound = false;
            for (final LegicNeonFile file : files) {
                Log.v(LOG_TAG, "file Id " + Utils.dataToByteString(file.getFileId()));
                if (file.getFileState() == LegicNeonFileState.DEPLOYED) {
                    Log.v(LOG_TAG, "Deployed file found, checking reservation number");
                    boolean isReservationMatched;
                    // In DEMO mode only the room number counts. Both flags are assigned, not
                    // accumulated, so after the loop they reflect the last deployed file checked,
                    // or the one that matched and caused the break.
                    if (DEMO) {
                        isReservationMatched = SharedPrefUtils.getSharedInstance().getRoomNumber().equals(String.valueOf(file.getMetaDataStringValue("RoomNumber")));
                        roomFound = isReservationMatched;
                        reservationFound = isReservationMatched;

                    } else {
                        // Outside DEMO mode a file needs both matches: reservation number ignoring
                        // case, room number exactly. Example: stored room 101 and reservation
                        // ab12, file room 101 and reservation AB12, matches.
                        isReservationMatched = SharedPrefUtils.getSharedInstance().getReservationNumber().equalsIgnoreCase(String.valueOf(file.getMetaDataStringValue("ReservationNumber")))
                                && SharedPrefUtils.getSharedInstance().getRoomNumber().equals(String.valueOf(file.getMetaDataStringValue("RoomNumber")));
                        // These flags OR across all deployed files. Example: stored room 101 and
                        // reservation X, with one file having room 101 and reservation Y:
                        // roomFound is true, reservationFound is false, nothing is activated, and
                        // only code 8 is sent.
                        roomFound |= SharedPrefUtils.getSharedInstance().getRoomNumber().equals(String.valueOf(file.getMetaDataStringValue("RoomNumber")));
                        reservationFound |= SharedPrefUtils.getSharedInstance().getReservationNumber().equalsIgnoreCase(String.valueOf(file.getMetaDataStringValue("ReservationNumber")));

                    }
                    try {
                        if (isReservationMatched) {
                            Log.v(LOG_TAG, "Room Number and Reservation Number matched. Activating file...");
                            mManager.activateFile(file);
                            mManager.setDefault(file, LegicNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
                            // The break stops after the first file that activates, so at most one
                            // file is activated per call. If activateFile or setDefault throws,
                            // the break is skipped and the next deployed file is tried.
                            break;
                        } else {
                            Log.v(LOG_TAG, "File referenced by reservation number does not exist");
                        }
                    } catch (final LegicMobileSdkException e) {
                        Log.v(LOG_TAG, e.getLocalizedMessage());
                    }
                } else {
                    Log.v(LOG_TAG, "File not in deployed state");
                }
            }
            if (!roomFound) {
                callJavascriptMethod(4);
            }
            if (!reservationFound) {
                callJavascriptMethod(8);
            }
        } catch (final LegicMobileSdkException e) {
            Log.v(LOG_TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when the manager was never created, so clearing the stored data works even if
     * the SDK failed to start.
     */
    private void unregisterLegicMobileSdkManager() {
        if (mManager == null) {
            return;
        }
        mManager.unregister();
    }

    /**
     * Logs each file with its id and metadata. Code 5 goes to the page for each file that is not
     * deployed and comes before the first deployed one. At the first deployed file it sets
     * didReceivedDeployedFile, sends code 1 and returns. Example: files [pending, deployed] send 5
     * then 1; an empty list sends nothing.
     */
    public void getAllFiles() {
        try {
            final List<LegicNeonFile> files = mManager.getAllFiles();

            int index = 1;
            for (final LegicNeonFile file : files) {
                String message = "Index: " + index++;
                message += "\nState: " + file.getFileState().toString();
                // The id and metadata are read only when the file id has bytes, so files with an
                // empty id log just index and state.
                if (file.getFileId().length > 0) {
                    message += "\nFile Id: " + Utils.dataToByteString(file.getFileId());
                    for (final String key : file.getMetaData().keySet()) {
                        message += "\n" + key + ": " + file.getMetaData().
                                get(key).getStringValue();
                    }
                }
                Log.v(LOG_TAG, message);
                if (file.getFileState() == LegicNeonFileState.DEPLOYED) {
                    didReceivedDeployedFile = true;
                    callJavascriptMethod(1);
                    Log.v(LOG_TAG, "MOBILE_DEVICE_KEY_PROCESS_FINISHED");
                    return;
                }else{
                    callJavascriptMethod(5);
                }

            }
        } catch (final LegicMobileSdkException e) {
            Log.v(LOG_TAG, "Error getting files from sdk: " + e.getLocalizedMessage());
        }
    }

    /**
     * On success the sync result feeds getAllFiles, which is what ends the polling started by
     * getMobileKeys; failures go to the inherited handleSdkErrors.
     */
    @Override
    public void backendSynchronizeDoneEvent(final LegicMobileSdkStatus status) {

        if (status.isSuccess()) {
            Log.v(LOG_TAG, "Synchronize done with status " + status);
            // Check whether Files have Deployed state after successfully sync
            getAllFiles();
        } else {
            handleSdkErrors(status);
        }
    }

    /**
     * Returns whether the system location setting is on, as reported by LocationManager.
     */
    public static Boolean isLocationEnabled(Context context)
    {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isLocationEnabled();
    }

    private class JavaScriptInterface {

        @JavascriptInterface
        public void userRegistration(String strConnectorIP, String strSessionToken, String strReservationNumber, String roomNumber) {
            Log.v(LOG_TAG, "MOBILE_DEVICE_KEY_PROCESS_STARTED");
            Log.v(LOG_TAG, "In userRegistration||" + "strConnectorIP=" + strConnectorIP + "||" + "strReservationNumber=" + strReservationNumber);
            // Resets the deployed-file flag before a new registration, so a file found in an
            // earlier run cannot end the new polling early.
            didReceivedDeployedFile = false;
            SharedPrefUtils.getSharedInstance().setConnectorIP(strConnectorIP);
            SharedPrefUtils.getSharedInstance().setSessionToken(strSessionToken);
            SharedPrefUtils.getSharedInstance().setReservationNumber(strReservationNumber);
            SharedPrefUtils.getSharedInstance().setRoomNumber(roomNumber);
            final RegistrationRequest request = new RegistrationRequest();
            final RequestHeader header = new RequestHeader();
            final RequestPayload payload = new RequestPayload();

            // The header is filled from the values just saved to SharedPrefUtils, and the same
            // values are read again later by handleMobileKeysTransactionCompleted and
            // activateFileForUnlock.
            header.setSessionToken(SharedPrefUtils.getSharedInstance().getSessionToken());
            header.setAction("registerEndpoint");
            header.setReservationNumber(SharedPrefUtils.getSharedInstance().getReservationNumber());
            // The device is identified to the connector by the Android ID and the current push
            // token.
            payload.setDeviceUUID(androidId);
            payload.setFirebaseDeviceId(Utils.getPushToken());
            request.setHeader(header);
            request.setPayload(payload);

            completeRegistration(request);
        }

        /**
         * Any exception, including one from an SDK that was never set up, is answered with false
         * rather than passed to the page.
         */
        @JavascriptInterface
        public boolean isEndpointSetupComplete() {
            Log.v(LOG_TAG, "In isEndpointSetupComplete");
            try {
                return mManager.isRegisteredToBackend();
            } catch (Exception e) {
                Log.v(LOG_TAG, "In isEndpointSetupComplete error:"+e.getMessage());
                return false;
            }
        }

        @JavascriptInterface
        public void registerSdkListeners() {
            registerListeners();
        }

        /**
         * Counts files in the DEPLOYED state and logs each file's state, id and metadata. An SDK
         * error returns 0, so the page cannot tell an error apart from having no keys.
         */
        @JavascriptInterface
        public int getNumberOfMobileKeys() {
            Log.v(LOG_TAG, "In getNumberOfMobileKeys");
            int deployedFileCount = 0;
            try {
                final List<LegicNeonFile> files = mManager.getAllFiles();

                int index = 1;
                for (final LegicNeonFile file : files) {
                    String message = "Index: " + index++;
                    message += "\nState: " + file.getFileState().toString();
                    if(LegicNeonFileState.DEPLOYED == file.getFileState()){
                        deployedFileCount++;
                    }
                    if (file.getFileId().length > 0) {
                        message += "\nFile Id: " + Utils.dataToByteString(file.getFileId());
                        for (final String key : file.getMetaData().keySet()) {
                            message += "\n" + key + ": " + file.getMetaData().
                                    get(key).getStringValue();
                        }
                    }
                    Log.v(LOG_TAG, message);
                }
                return deployedFileCount;
            } catch (final LegicMobileSdkException e) {
                Log.e(LOG_TAG, "Error getting files from sdk: " + e.getLocalizedMessage());
                return 0;
            }
        }


        /**
         * Unlike userRegistration, this stores only the connector IP, session token and
         * reservation number. The room number from the last registration stays in use for
         * activation.
         */
        @JavascriptInterface
        public void getMobileKey(String strConnectorIP, String strSessionToken, String strReservationNumber) {
            Log.v(LOG_TAG, "In getMobileKey");
            SharedPrefUtils.getSharedInstance().setConnectorIP(strConnectorIP);
            SharedPrefUtils.getSharedInstance().setSessionToken(strSessionToken);
            SharedPrefUtils.getSharedInstance().setReservationNumber(strReservationNumber);
            handleMobileKeysTransactionCompleted();
        }

        @JavascriptInterface
        public void activateFile(boolean DEMO) {

            Log.v(LOG_TAG, "In openLock: " + DEMO);
            // The diagnostic text is built from BLE role and state queries. An SDK exception here
            // is only printed, and activation below still runs because it sits outside the try.
            try {
                String s = new StringBuilder()
                        .append("\nBLE Role:    ").append(mManager.getCurrentBleRole())
                        .append("\nBLE Supported: ")
                        .append(mManager.isRfInterfaceSupported(RfInterface.BLE))
                        .append("\nBLE Enabled:  ")
                        .append(mManager.isRfInterfaceHardwareEnabled(RfInterface.BLE))
                        .append("\nBLE Active:   ").append(mManager.isRfInterfaceActive(RfInterface.BLE))
                        .append("\nDevice Id:   ").append(mManager.isRfInterfaceActive(RfInterface.BLE))
                        .toString();
            } catch (final LegicMobileSdkException e) {
                e.printStackTrace();
            }
            activateFileForUnlock(DEMO);
        }

        @JavascriptInterface
        public void deActivateFile() {
            Log.v(LOG_TAG, "In stopScan");
            deactivateAllFiles();
        }


        /**
         * Reports true only when there is an active network and it is connected; no active network
         * gives false.
         */
        @JavascriptInterface
        public boolean isNetworkEnabled() {
            Log.v(LOG_TAG, "In isNetworkEnabled");
            boolean isNetworkConnected = false;
            ConnectivityManager connMgr = (ConnectivityManager) MainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            isNetworkConnected = networkInfo != null && networkInfo.isConnected();
            return isNetworkConnected;
        }

        /**
         * False both when the device has no Bluetooth adapter and when the adapter is off.
         */
        @JavascriptInterface
        public boolean isBluetoothEnabled() {
            Log.v(LOG_TAG, "In isBluetoothEnabled");
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (mBluetoothAdapter == null) {
                // Device does not support Bluetooth
                return false;
            } else if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled
                return false;
            }

            return true;
        }

        /**
         * Clears all stored values first and then unregisters the SDK, so later bridge calls see
         * empty preferences.
         */
        @JavascriptInterface
        public void clearedSharedPref() {
            Log.v(LOG_TAG, "In clearedSharedPref");
            SharedPrefUtils.getSharedInstance().clearPref();
            unregisterLegicMobileSdkManager();
        }

        @JavascriptInterface
        public void checkPermissions() {
            Log.v(LOG_TAG, "In checkPermissions");
            MainActivity.this.checkPermissions();
        }
    }

    /**
     * Runs a sync every DELAY ms until a deployed file appears or the time budget is spent. The
     * counter starts at 1500 and grows by 1500 per run while it is below 80000, which gives 53
     * syncs, at 1.5 s through 79.5 s. The run at 81 s then stops; if no file arrived, it
     * unregisters the listeners and sends code 6.
     */
    private void periodicHandlerForCheckingTheFileDeployedState() {

        Log.v(LOG_TAG, "Calling peroidic call");
        int DELAY = 1500;
        int MAX_POLLING_TIME = 80000;
        // A one-element array, because the anonymous Runnable cannot reassign a captured local but
        // can change an array slot.
        int[] currentCounter = {DELAY};
        // new Handler() binds to the Looper of the thread that calls this method; the Runnable
        // reposts itself on the same handler.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // If the manager is gone, polling stops quietly without sending any code.
                if (mManager == null) {
                    return;
                }
                if (currentCounter[0] < MAX_POLLING_TIME && !didReceivedDeployedFile) {
                    currentCounter[0] = currentCounter[0] + DELAY;
                    mManager.synchronizeWithBackend();
                    handler.postDelayed(this, DELAY);
                } else {
                    // Once a deployed file has been seen, the counter is reset and the Runnable is
                    // not reposted, so polling ends without code 6.
                    if (!didReceivedDeployedFile) {
                        unregisterListeners();
                        callJavascriptMethod(6);
                    }  else {
                        currentCounter[0] = DELAY;
                    }
                }
            }
        }, DELAY);
    }

}
