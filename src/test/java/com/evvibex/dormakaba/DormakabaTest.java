/*
 * Exercises the Dormakaba library through ExampleActivity and the bridge it attaches to the page.
 * It runs against a local Connector that holds one reservation: R100 for room 101 with session
 * token token-1. Before each test, reflection resets the library's static once-per-process flag,
 * the device's Android id is fixed and a fresh host is built, and after each test the Connector
 * stops. The library reports to the user through alert dialogs and its log tag, so the tests wait
 * on those with Page.await, or idle the main looper to run callbacks posted there.
 */
package com.evvibex.dormakaba;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.evvibex.dormakaba.example.ExampleActivity;
import com.evvibex.dormakaba.util.SharedPrefUtils;
import com.evvibex.dormakaba.util.Utils;
import com.legic.mobile.sdk.api.LegicMobileSdkManager;
import com.legic.mobile.sdk.api.types.LegicNeonFileState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.Connector;
import standin.Lock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class DormakabaTest {
    private Connector connector;
    private ExampleActivity host;
    private Dormakaba.JavaScriptInterface bridge;

    @Before
    public void startHost() throws Exception {
        // Each test is a new process: Dormakaba registers once per process, until it is cleared.
        Field once = Dormakaba.class.getDeclaredField("responseTokenGlobal");
        // set(null, false) works only because the field is static, and setAccessible lets the
        // reflective write reach it whatever its access modifier.
        once.setAccessible(true);
        once.set(null, false);
        // token-1 is the only token accepted for R100, so a call with token-2, as in
        // registersAgainAfterAFailure..., fails at the Connector.
        connector = new Connector(0, "R100,101,token-1");
        // Set before the host is built, because setActivityContext in onCreate logs this id and
        // wiresTheBridgeAndReadsTheAndroidId checks for that log line.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // Typed as the bridge class, so the tests call its methods directly instead of going
        // through page JavaScript.
        bridge = (Dormakaba.JavaScriptInterface) Page.of(host.webView).getJavascriptInterface("android");
    }

    @After
    public void stopConnector() {
        connector.stop();
    }

    /**
     * Reads the message of the most recent alert dialog, and String.valueOf turns a null message
     * into "null".
     */
    private static String lastDialog() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Counts every dialog shown so far in the test whose message contains the text. Waiting for a
     * count of 2 therefore means a second such dialog has appeared, and every shown dialog must be
     * an AlertDialog for the cast.
     */
    private static long shown(String text) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(dialog -> String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).contains(text)).count();
    }

    /**
     * Registers with the matching token and returns once exactly one activateFile dialog has been
     * shown, giving the SDK manager with the first key active.
     */
    private LegicMobileSdkManager register() {
        bridge.userRegistration(connector.address(), "token-1", "R100");
        Page.await(() -> shown("Called mManager.activateFile(f)") == 1);
        return Utils.getSdkManager(host);
    }

    @Test
    public void wiresTheBridgeAndReadsTheAndroidId() {
        assertTrue(ShadowLog.getLogsForTag("DORMAKABA-LEGIC-SDK").stream()
                .anyMatch(log -> log.msg.equals("setActivityContext() Android UUID : a1b2c3")));
    }

    @Test
    public void registersActivatesTheKeyAndOffersItsDeactivation() throws Exception {
        LegicMobileSdkManager sdk = register();
        assertTrue(sdk.isRfInterfaceActive(com.legic.mobile.sdk.api.types.RfInterface.BLE));
        assertTrue(sdk.getAllFiles().get(0).isActivated());

        // Moves the main looper's clock on by 20 seconds so that delayed posts run, and the
        // deactivation prompt is expected to be the latest dialog by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Deactivate File?", lastDialog());
        // The negative button carries the Deactivate action. Clicking it and idling the looper
        // lets the deactivation run before the file is checked.
        Button deactivate = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Deactivate", deactivate.getText().toString());
        deactivate.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sdk.getAllFiles().get(0).isActivated());
    }

    @Test
    public void registersAgainAfterAFailureOrAClearAndActivatesTheFirstDeployedFile() throws Exception {
        // The failure log must appear before the matching registration is tried, which proves that
        // a failed attempt does not block a later one.
        bridge.userRegistration(connector.address(), "token-2", "R100");
        Page.await(() -> ShadowLog.getLogsForTag("DORMAKABA-LEGIC-SDK").stream()
                .anyMatch(log -> log.msg.startsWith("Unable to submit API")));
        LegicMobileSdkManager sdk = register();

        bridge.getMobileKey(connector.address(), "token-1", "R100");
        // The second DEPLOYED dialog marks the key that getMobileKey requested.
        Page.await(() -> shown("File is now in DEPLOYED state") == 2);
        Dormakaba.getInstance().deactivateAllFiles();
        // Marking the first file as REQUESTED makes getAllFiles skip it, so the second file, which
        // is deployed, is the one activated.
        sdk.getAllFiles().get(0).state = LegicNeonFileState.REQUESTED;
        Dormakaba.getInstance().getAllFiles();
        assertTrue(sdk.getAllFiles().get(1).isActivated());

        // After preferences are cleared, registration must run again and reach the backend instead
        // of being skipped.
        bridge.clearedSharedPref();
        shadowOf(Looper.getMainLooper()).idle();
        bridge.userRegistration(connector.address(), "token-1", "R100");
        Page.await(sdk::isRegisteredToBackend);
    }

    @Test
    public void answersTheBridgeCalls() throws Exception {
        LegicMobileSdkManager sdk = register();
        assertEquals(true, bridge.isEndpointSetupComplete());
        assertEquals(1, bridge.getNumberOfMobileKeys());
        bridge.getMobileKey(connector.address(), "token-1", "R100");
        Page.await(() -> shown("File is now in DEPLOYED state") == 2);
        assertEquals(2, bridge.getNumberOfMobileKeys());

        bridge.stopScan();
        Dormakaba.getInstance().deactivateAllFiles();
        // openLock activates the first file again after deactivateAllFiles has switched it off.
        bridge.openLock();
        assertTrue(sdk.getAllFiles().get(0).isActivated());
        assertTrue(bridge.isNetworkEnabled());
        // Enables the Bluetooth adapter in the emulated device so that isBluetoothEnabled has an
        // on state to report.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(bridge.isBluetoothEnabled());

        bridge.clearedSharedPref();
        assertEquals("", SharedPrefUtils.getSharedInstance().getConnectorIP());
        assertEquals(false, bridge.isEndpointSetupComplete());
    }

    @Test
    public void showsTheLocksAnswerAndTheSdksErrors() {
        LegicMobileSdkManager sdk = register();
        Lock lock = new Lock("101");
        // Brings the lock within reach of the SDK, and idling the looper delivers the lock's
        // answer to the library, which shows it as a dialog.
        sdk.holdTo(lock);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new byte[]{0, 1, 1}, lock.received.get(0));
        // The raw line is the lock's answer as spaced hex with the status byte 00 first, and a
        // status of 0 gives the Access granted text.
        assertEquals("Door unlocked!!!\nRaw Message from Lock:\n00 31 30 31\nInterpreted Message from Lock:\nAccess granted\n",
                lastDialog());

        bridge.clearedSharedPref();
        // With preferences cleared, asking for the key count ends in an SDK error, which shows in
        // a dialog after the looper idles.
        bridge.getNumberOfMobileKeys();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastDialog().startsWith("Full error description:\nBACKEND_ERROR"));
    }
}
