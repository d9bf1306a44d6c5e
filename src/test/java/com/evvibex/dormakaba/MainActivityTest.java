/*
 * Drives the Cordova MainActivity the way its web page would: bridge methods are found by name and
 * invoked reflectively. The page's answers are read from page.sent, the list of URLs loaded into
 * the page, most of them javascript:callFromNative(n) calls. Each test gets a fresh local
 * Connector holding reservation R100 for room 101 with token-1, which is stopped afterwards. Each
 * test also builds the activity through its full start-up. Lock answers come from holding the SDK
 * to a Lock for a given room and idling the main looper, after which the last sent URL carries the
 * outcome.
 */
package com.evvibex.dormakaba;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evvibex.dormakaba.service.GcmRegistrationIntentService;
import com.evvibex.dormakaba.util.BLEDataHandler;
import com.evvibex.dormakaba.util.SharedPrefUtils;
import com.evvibex.dormakaba.util.Utils;
import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.RfInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import standin.Connector;
import standin.Lock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
    /**
     * The order matters: asksForTheMissingPermissions grants the first entry and then expects a
     * request for entries 1 to 4, which is subList(1, 5).
     */
    private static final String[] PERMISSIONS = {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    private Connector connector;
    private MainActivity activity;
    private Page page;

    @Before
    public void startConnector() throws Exception {
        connector = new Connector(0, "R100,101,token-1");
    }

    @After
    public void stopConnector() {
        connector.stop();
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the page, the bridge and
        // the SDK are in place when start returns.
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Wraps the view with id 100 so that its loaded URLs and its bridge can be read.
        page = Page.of(activity.findViewById(100));
    }

    /** The page's call of a method of the bridge "android". */
    private Object js(String name, Object... args) throws Exception {
        // Takes the first public method with the given name, so overloads are not told apart and
        // args must fit that method. Primitive parameters are unboxed from the passed objects.
        Object bridge = page.getJavascriptInterface("android");
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Lets invoke call a public method even when the bridge's class itself is not
                // public. Exceptions thrown by the method arrive wrapped in
                // InvocationTargetException.
                method.setAccessible(true);
                return method.invoke(bridge, args);
            }
        }
        // Reached when the bridge has no method of that name, for example because of a misspelt
        // name.
        throw new NoSuchMethodException(name);
    }

    private void await(String url) {
        // contains compares whole elements of page.sent, so the URL must match exactly and not
        // just as a substring.
        Page.await(() -> page.sent.contains(url));
    }

    private void register() throws Exception {
        start(new Intent());
        // The app's registration also takes the room number, here 101, and it counts as done when
        // the page receives callFromNative(1).
        js("userRegistration", connector.address(), "token-1", "R100", "101");
        await("javascript:callFromNative(1)");
    }

    private void holdTo(String room) {
        Utils.getSdkManager(activity).holdTo(new Lock(room));
        // Idling runs what was posted to the main thread, so the page's callback is already in
        // page.sent when the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsThePageWithTheBridgeAndTheSdk() {
        start(new Intent());
        // At start the page is loaded, then checkKeyPageOpen is called, and nothing else is sent.
        assertEquals(asList("file:///android_asset/www/index.html", "javascript:checkKeyPageOpen()"), page.sent);
        assertNotNull(page.getJavascriptInterface("android"));
        assertTrue(Utils.getSdkManager(activity).isStarted());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        // The cdvStartInBackground extra makes the activity move its task to the back.
        start(new Intent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void registersThePhoneAndGetsTheRoomsKey() throws Exception {
        start(new Intent());
        assertEquals(false, js("isEndpointSetupComplete"));
        assertEquals(0, js("getNumberOfMobileKeys"));

        register();
        // Code 7 reaches the page before the success code 1.
        assertTrue(page.sent.indexOf("javascript:callFromNative(7)") < page.sent.indexOf("javascript:callFromNative(1)"));
        assertEquals(true, js("isEndpointSetupComplete"));
        assertEquals(1, js("getNumberOfMobileKeys"));
    }

    @Test
    public void getsTheKeyAgain() throws Exception {
        register();
        // Clearing first ensures that await sees the callFromNative(1) of this request and not the
        // one from registration.
        page.sent.clear();
        js("getMobileKey", connector.address(), "token-1", "R100");
        await("javascript:callFromNative(1)");
        assertEquals(2, js("getNumberOfMobileKeys"));
    }

    @Test
    public void reportsTheConnectorsErrors() throws Exception {
        start(new Intent());
        js("userRegistration", connector.address(), "token-2", "R100", "101");
        // A wrong token comes back as code 0, with the connector's message as a quoted string
        // argument.
        await("javascript:callFromNative(0,\"Wrong session token for reservation R100\")");

        String address = connector.address();
        // The address is kept and the Connector stopped, so the next request cannot connect. Only
        // the last URL is checked, because the earlier ones stay in the list.
        connector.stop();
        js("userRegistration", address, "token-1", "R100", "101");
        Page.await(() -> page.sent.get(page.sent.size() - 1).startsWith("javascript:callFromNative(0,\"Failed to connect"));
        assertEquals(false, js("isEndpointSetupComplete"));
    }

    @Test
    public void opensTheDoorOfItsRoomOnly() throws Exception {
        register();
        // activateFile(false) is enough here to activate the registered key for room 101.
        js("activateFile", false);
        holdTo("101");
        // Room 101 ends with code 2. Room 102 ends with code 3 plus the lock's error code,
        // ERROR_WRONG_ROOM = 2.
        assertEquals("javascript:callFromNative(2)", page.sent.get(page.sent.size() - 1));
        holdTo("102");
        assertEquals("javascript:callFromNative(3," + BLEDataHandler.ERROR_WRONG_ROOM + ")", page.sent.get(page.sent.size() - 1));

        js("deActivateFile");
        page.sent.clear();
        // With the file deactivated, holding it to the right lock sends nothing to the page.
        holdTo("101");
        assertEquals(asList(), page.sent);
    }

    @Test
    public void activatesOnlyTheFileOfTheStoredRoomAndReservation() throws Exception {
        register();
        page.sent.clear();
        // A stored reservation that differs from the key's makes activateFile(false) send code 8
        // and leave the file inactive, while activateFile(true) sends nothing and activates it.
        SharedPrefUtils.getSharedInstance().setReservationNumber("R999");
        js("activateFile", false);
        assertEquals(asList("javascript:callFromNative(8)"), page.sent);
        assertFalse(Utils.getSdkManager(activity).getAllFiles().get(0).isActivated());

        page.sent.clear();
        js("activateFile", true);
        assertEquals(asList(), page.sent);
        assertTrue(Utils.getSdkManager(activity).getAllFiles().get(0).isActivated());

        // A wrong stored room makes activateFile(true) send code 4 and then code 8.
        SharedPrefUtils.getSharedInstance().setRoomNumber("999");
        js("activateFile", true);
        assertEquals(asList("javascript:callFromNative(4)", "javascript:callFromNative(8)"), page.sent);
    }

    @Test
    public void readsTheLocksAnswer() {
        start(new Intent());
        page.sent.clear();
        // A status byte of 9 is passed on as callFromNative(3,9). The empty message has no status
        // byte, so getErrorCode gives -1.
        activity.readerLcMessageEvent(new byte[]{9, 0x31}, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE);
        activity.readerLcMessageEvent(new byte[0], LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE);
        assertEquals(asList("javascript:callFromNative(3,9)", "javascript:callFromNative(3,-1)"), page.sent);
        // Codes other than 0 and 2 use the lock_unknown_code text with the code filled in.
        assertEquals("Unknown answer from the lock: 9", new BLEDataHandler(new byte[]{9}).getInterpretedMessageString(activity));
    }

    @Test
    public void readsTheDevicesState() throws Exception {
        start(new Intent());
        assertEquals(true, js("isNetworkEnabled"));
        // A null active network makes isNetworkEnabled return false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(false, js("isNetworkEnabled"));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertEquals(true, js("isBluetoothEnabled"));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, js("isBluetoothEnabled"));

        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        // isLocationEnabled follows the enabled flag of the location manager.
        assertTrue(MainActivity.isLocationEnabled(activity));
        shadowOf(location).setLocationEnabled(false);
        assertFalse(MainActivity.isLocationEnabled(activity));
    }

    @Test
    public void asksForTheMissingPermissions() throws Exception {
        start(new Intent());
        // With only BLUETOOTH granted, the request asks for the other four permissions in array
        // order.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
        js("checkPermissions");
        assertEquals(asList(PERMISSIONS).subList(1, 5),
                asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        js("checkPermissions");
        // Once every permission is granted, the last URL sent to the page is
        // runAfterPermissionsCheck(1).
        assertEquals("javascript:runAfterPermissionsCheck(1)", page.sent.get(page.sent.size() - 1));
    }

    @Test
    public void forgetsEverything() throws Exception {
        register();
        // Clearing resets the stored reservation, the setup flag and the key count together.
        js("clearedSharedPref");
        assertEquals("", SharedPrefUtils.getSharedInstance().getReservationNumber());
        assertEquals(false, js("isEndpointSetupComplete"));
        assertEquals(0, js("getNumberOfMobileKeys"));
    }

    @Test
    public void obtainsThePushTokenAndHandsThePushToTheSdk() throws Exception {
        // The EXTRA_PUSH extra makes start-up treat the launch as a push and also start the
        // push-token service.
        start(new Intent().putExtra(MainActivity.EXTRA_PUSH, true));
        js("userRegistration", connector.address(), "token-1", "R100", "101");
        await("javascript:callFromNative(1)");
        // The push made the SDK synchronise before the key's own synchronisation.
        List<String> logs = ShadowLog.getLogsForTag("DORMAKABA-LEGIC-SDK").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        // BaseActivity logs "Synchronize started" from backendSynchronizeStartEvent.
        // findFirst().get() throws if no synchronizeWithBackend line was logged, which fails the
        // test.
        assertTrue(logs.indexOf("Synchronize started") < logs.indexOf(
                logs.stream().filter(msg -> msg.startsWith("***synchronizeWithBackend()")).findFirst().get()));

        // The service was only recorded as started, so it is built and run by hand before the
        // stored token is checked.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, service).create().handleIntent();
        assertTrue(Utils.getPushToken().startsWith("hotel-push:"));
    }
}
