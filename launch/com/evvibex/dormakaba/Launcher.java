/*
 * Runs one of its two @Test methods from a plain main under Robolectric, so either the app or the
 * example host starts on a JVM with a local Connector serving the reservations given on the
 * command line. main puts those reservations in a system property, and connector() reads them back
 * because JUnit builds its own instance of the class. The chosen method prints what the page, the
 * bridge and the SDK reached, and the process exit status reports whether the run passed.
 */
package com.evvibex.dormakaba;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.evvibex.dormakaba.example.ExampleActivity;
import com.evvibex.dormakaba.util.Utils;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;

import standin.Connector;

/**
 * The start, not a test: runs the app ("app") or the Dormakaba example ("example") under
 * Robolectric, its Android host here, with the connector stand-in on 127.0.0.1 holding the
 * reservations given as "reservationNumber,roomNumber,sessionToken" (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class Launcher {
    /**
     * args[0] must name app or example, and with no arguments the index throws. The remaining
     * arguments, such as "R100,101,token-1 R200,102,token-2", are joined by spaces into the
     * property.
     */
    public static void main(String[] args) {
        System.setProperty("reservations", String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        // Request.method narrows the run to the one named method, and @RunWith makes JUnitCore run
        // it under RobolectricTestRunner with Page as a shadow.
        Result result = new JUnitCore().run(Request.method(Launcher.class, args[0]));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits with 0 when the run passed and with 1 on any failure, after the failure traces
        // have been printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Splits on spaces again, so a reservation must not contain a space.
     */
    private static String[] reservations() {
        return System.getProperty("reservations").split(" ");
    }

    private static Connector connector() throws IOException {
        Connector connector = new Connector(0, reservations());
        System.out.println("Connector stand-in: http://" + connector.address() + "/AssaAbloyWebApp/ with "
                + Arrays.toString(reservations()));
        return connector;
    }

    @Test
    public void app() throws IOException {
        connector();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Page page = Page.of(activity.findViewById(100));
        System.out.println("Sent to the page: " + page.sent);
        System.out.println("Bridge 'android' attached: " + (page.getJavascriptInterface("android") != null));
        System.out.println("LEGIC SDK started: " + Utils.getSdkManager(activity).isStarted());
    }

    @Test
    public void example() throws IOException {
        Connector connector = connector();
        // Uses the first reservation only. For "R100,101,token-1", index 2 gives the session token
        // and index 0 the reservation number, in the order userRegistration takes them.
        String[] reservation = reservations()[0].split(",");
        ExampleActivity host = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        Dormakaba.JavaScriptInterface bridge = (Dormakaba.JavaScriptInterface) Page.of(host.webView).getJavascriptInterface("android");
        System.out.println("The page calls userRegistration(\"" + connector.address() + "\", \"" + reservation[2] + "\", \""
                + reservation[0] + "\")");
        bridge.userRegistration(connector.address(), reservation[2], reservation[0]);
        // Blocks until some dialog mentions activateFile, which is the point where the run counts
        // as having reached the key.
        Page.await(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> message(dialog).contains("activateFile")));
        ShadowDialog.getShownDialogs().forEach(dialog -> System.out.println("Dialog: " + message(dialog)));
    }

    /**
     * Casts every shown dialog to AlertDialog, and String.valueOf prints a null message as "null".
     */
    private static String message(Dialog dialog) {
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }
}
