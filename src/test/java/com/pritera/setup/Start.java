/*
 * Drives the app from JUnit much as its web page would. launch builds MainActivity, and
 * wifiAddresses and network adjust Robolectric's shadow ConnectivityManager. call posts one bridge
 * message and waits for the reply that matches it. NetworkBindTest uses these helpers, and run
 * applies them to every line of the calls file.
 */
package com.pritera.setup;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app and plays the web page's part: posts each line "METHOD OPTIONS-JSON" of the file
 * -Dcalls to Capacitor's androidBridge as a call to NetworkBind and prints the reply to the web view.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Shared by every call in the JVM, so each message gets a new id and its reply is told apart
     * by that id.
     */
    private static int callbackId;

    public static MainActivity launch() {
        MainActivity app = Robolectric.setupActivity(MainActivity.class);
        String ip = System.getProperty("wifi.ip");
        if (ip != null) wifiAddresses(app, ip + "/24");
        return app;
    }

    // gives the phone's wifi these addresses ("10.0.0.7/24")
    public static void wifiAddresses(MainActivity app, String... addresses) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties lp = new LinkProperties();
        // A new LinkProperties replaces whatever the wifi had, so only the addresses given here
        // remain.
        for (String a : addresses) lp.addLinkAddress(new LinkAddress(a));
        shadowOf(cm).setLinkProperties(network(cm, ConnectivityManager.TYPE_WIFI), lp);
    }

    // the phone's network of the given type (TYPE_WIFI, TYPE_MOBILE)
    public static Network network(ConnectivityManager cm, int type) {
        // Gives the first network of that type, or null when there is none.
        for (Network n : cm.getAllNetworks()) if (cm.getNetworkInfo(n).getType() == type) return n;
        return null;
    }

    // posts the call as the page does; returns the script with the reply, or null after 30 s
    public static String call(MainActivity app, String method, String options) throws Exception {
        ShadowWebView web = shadowOf(app.getBridge().getWebView());
        String id = String.valueOf(++callbackId);
        JSObject msg = new JSObject().put("callbackId", id).put("pluginId", "NetworkBind").put("methodName", method);
        ((MessageHandler)web.getJavascriptInterface("androidBridge")).postMessage(msg.put("options", new JSObject(options)).toString());
        // 3000 rounds of 10 ms make the 30 s limit. Idling the main looper runs the bridge's
        // posted work, and only the latest evaluated script is checked for this id.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return js;
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void run() throws Exception {
        MainActivity app = launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // "get {...}" splits at the first whitespace into method and options. A method alone
            // gets "{}", and a blank line is skipped.
            String[] part = line.trim().split("\\s+", 2);
            if (!part[0].isEmpty()) System.out.println(call(app, part[0], part.length > 1 ? part[1] : "{}"));
        }
    }
}
