/*
 * Tests the NetworkBind plugin end to end under Robolectric. Each test sends a plugin call through
 * Start.call and reads the data or the error of the reply. setUp starts a loopback HttpServer
 * before it launches the app, because url needs the server's port. The server's handler runs on
 * its own thread and records every request in seen and ports, which the tests compare. Each test
 * gets a fresh server and app, and tearDown stops the server.
 */
package com.pritera.setup;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkBindTest {

    /**
     * One entry per request, "METHOD X-Token Content-Length body", with null for a missing header,
     * so a bare GET reads "GET null null " with a trailing space. The lists are copy-on-write
     * because the server thread writes while the test thread reads.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Client source port of each request; two different ports mean two separate connections.
     */
    private final List<Integer> ports = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String url; // options up to the url's path; ' stands for "
    private MainActivity app;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        // notes each request and its port; answers /moved with 302, /missing with 404, the rest with 200
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ports.add(ex.getRemoteAddress().getPort());
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("X-Token") + " "
                + ex.getRequestHeaders().getFirst("Content-Length") + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8));
            String path = ex.getRequestURI().getPath();
            // "/moved" gives 302, "/missing" gives 404, and any other path, such as "/", gives
            // 200.
            int status = path.equals("/moved") ? 302 : path.equals("/missing") ? 404 : 200;
            // "héllo" is 5 chars but 6 UTF-8 bytes, so the length sent must be out.length.
            byte[] out = (status == 404 ? "no such page" : "héllo").getBytes(UTF_8);
            ex.getResponseHeaders().add("X-Reply", "ok");
            ex.getResponseHeaders().add("Location", "/");
            // The headers must go out before the body is written; the fixed length lets the client
            // read the body to its end.
            ex.sendResponseHeaders(status, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "{'url':'http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = Start.launch();
        cm = app.getSystemService(ConnectivityManager.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The reply JSON is cut from after the first '(' to before the last character of the script.
     * Every ' in options becomes ", so options cannot carry a literal '. A call that gets no reply
     * within 30 s gives null here and the test fails.
     */
    private JSObject reply(String method, String options) throws Exception {
        String js = Start.call(app, method, options.replace('\'', '"'));
        return new JSObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    }

    private JSObject data(String method, String options) throws Exception {
        return reply(method, options).getJSObject("data");
    }

    private String error(String method, String options) throws Exception {
        return reply(method, options).getJSObject("error").getString("message");
    }

    @Test
    public void launcherStartsTheBridgeWithNetworkBind() {
        assertEquals(MainActivity.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        assertNotNull(app.getBridge().getPlugin("NetworkBind"));
    }

    @Test
    public void requestRelaysOnTheDefaultNetwork() throws Exception {
        // Lower-case 'post' arrives as POST, and 'é' is 2 bytes in UTF-8, hence Content-Length 2.
        JSObject data = data("request", url + "','method':'post','headers':{'X-Token':'t1'},'body':'é'}");
        assertEquals("[POST t1 2 é]", seen.toString());
        assertEquals(200, data.getInt("status"));
        assertEquals("héllo", data.getString("body"));
        // It is looked up as x-reply although the server sent X-Reply, so header names come back
        // in lower case.
        assertEquals("ok", data.getJSObject("headers").getString("x-reply"));
    }

    @Test
    public void wifiRequestGoesOutOnTheWifiNetwork() throws Exception {
        assertEquals(200, data("request", url + "','network':'wifi'}").getInt("status"));
        // The shadow network counts the sockets bound to it, so a positive count shows the request
        // went out on wifi.
        assertTrue(shadowOf(Start.network(cm, TYPE_WIFI)).boundSocketCount() > 0);
    }

    @Test
    public void cellularRequestBringsUpMobileDataAndLetsItGo() throws Exception {
        assertEquals(200, data("request", url + "','network':'cellular'}").getInt("status"));
        assertTrue(shadowOf(Start.network(cm, TYPE_MOBILE)).boundSocketCount() > 0);
        // The mobile network callback may be released after the reply arrives, so this polls for
        // up to 100 × 10 ms = 1 s.
        for (int i = 0; i < 100 && !shadowOf(cm).getNetworkCallbacks().isEmpty(); i++) Thread.sleep(10);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void getIsARequestThatDefaultsToGet() throws Exception {
        assertEquals("héllo", data("get", url + "'}").getString("body"));
        assertEquals("[GET null null ]", seen.toString());
    }

    @Test
    public void wifiAddressIsTheFirstIPv4Address() throws Exception {
        // The IPv6 link-local address comes first, so the plugin must skip it; the prefix length
        // is dropped from the result.
        Start.wifiAddresses(app, "fe80::1/64", "10.0.0.7/24");
        assertEquals("10.0.0.7", data("wifiAddress", "{}").getString("ip"));
    }

    @Test
    public void requestChecksUrlAndMethodBeforeAnyNetworkWork() throws Exception {
        assertEquals("url is required", error("request", "{}"));
        assertEquals("PATCH is not supported, use POST to /rest/<menu>/set", error("request", url + "','method':'patch'}"));
        // Nothing reached the server, so both checks reject the call before any connection is
        // made.
        assertTrue(seen.isEmpty());
    }

    @Test
    public void redirectsAndErrorStatusesComeBackAsTheyAre() throws Exception {
        // A followed redirect would have given 200 from "/", so a 302 with its Location shows
        // redirects are returned as they are.
        JSObject moved = data("request", url + "moved'}");
        assertEquals(302, moved.getInt("status"));
        assertEquals("/", moved.getJSObject("headers").getString("location"));
        JSObject missing = data("request", url + "missing'}");
        assertEquals(404, missing.getInt("status"));
        assertEquals("no such page", missing.getString("body"));
    }

    @Test
    public void eachRequestLetsItsConnectionGo() throws Exception {
        data("get", url + "'}");
        data("get", url + "'}");
        assertNotEquals(ports.get(0), ports.get(1));
    }

    @Test
    public void aFailureComesBackAsItsExceptionAndMessage() throws Exception {
        // With the server stopped, nothing listens on the port. The message is the exception's
        // simple class name, a colon, then its message.
        server.stop(0);
        assertEquals("ConnectException: Connection refused", error("request", url + "'}"));
    }

    @Test
    public void requestOnAMissingNetworkIsRejected() throws Exception {
        shadowOf(cm).removeNetwork(Start.network(cm, TYPE_WIFI));
        shadowOf(cm).removeNetwork(Start.network(cm, TYPE_MOBILE));
        // With both networks removed, wifi fails at once. For cellular, the PhoneStandIns stub
        // answers requestNetwork with onUnavailable straight away, so the test never waits the 10
        // s that the message names.
        assertEquals("No wifi network is connected", error("request", url + "','network':'wifi'}"));
        assertEquals("Android could not bring up mobile data within 10 s", error("request", url + "','network':'cellular'}"));
    }

    @Test
    public void wifiAddressNeedsWifiWithAnIPv4Address() throws Exception {
        Start.wifiAddresses(app, "fe80::1/64");
        assertEquals("The phone has no IPv4 address on the WiFi yet", error("wifiAddress", "{}"));
        shadowOf(cm).removeNetwork(Start.network(cm, TYPE_WIFI));
        assertEquals("No wifi network is connected", error("wifiAddress", "{}"));
    }
}
