/*
 * Relays HTTP requests from the web layer onto a chosen Android network and reports the phone's
 * IPv4 address on wifi. The request entry point reads url, method, network, headers and body from
 * the call. For "cellular" it asks the system for a mobile network and runs the exchange once one
 * is available; otherwise a worker thread runs it over the first wifi network or the process
 * default route. The exchange helper does the blocking work and settles the call, resolving with
 * status, body and lower-cased headers or rejecting with the exception's class name and message.
 * The wifi lookup helper serves both the wifi request path and the address query.
 */
package com.pritera.setup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The name given here is the one the JavaScript side uses to reach these methods.
 */
@CapacitorPlugin(name = "NetworkBind")
public class NetworkBindPlugin extends Plugin {

    // first network that has the given transport (wifi / cellular)
    private Network find(int transport) {
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first match in the order getAllNetworks lists them wins, so with two wifi networks
        // the choice follows that order; null means none matched.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(transport)) return n;
        }
        return null;
    }

    // send the request to url and resolve with status, body and headers
    private void doRequest(PluginCall call, Network net, String url, String method, JSObject headers, String body) {
        HttpURLConnection conn = null;
        try {
            // Opening through the Network binds the socket to that network alone instead of the
            // system's default route.
            if (net != null) conn = (HttpURLConnection)net.openConnection(new URL(url));
            else conn = (HttpURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(60000);
            // Redirects are not followed, so a 3xx reaches the caller as its own status with its
            // location header.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(method);

            Iterator<String> keys = headers.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                conn.setRequestProperty(k, headers.getString(k));
            }

            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // The length is the UTF-8 byte count, not the character count, so "é" (one char,
                // two bytes) is sent with Content-Length 2.
                conn.setFixedLengthStreamingMode(data.length);
                try (OutputStream os = conn.getOutputStream()) { os.write(data); }
            }

            int status = conn.getResponseCode();
            // For 4xx and 5xx statuses getInputStream would throw, so the error stream is read
            // instead; if it is null the body resolves as an empty string.
            InputStream stream = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (stream != null) {
                byte[] chunk = new byte[4096];
                int n;
                while ((n = stream.read(chunk)) > 0) buf.write(chunk, 0, n);
            }

            JSObject outHeaders = new JSObject();
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                // The null key holds the status line and is skipped; repeated headers such as two
                // Set-Cookie values are joined with a newline into one string.
                if (e.getKey() != null) outHeaders.put(e.getKey().toLowerCase(Locale.ROOT), TextUtils.join("\n", e.getValue()));
            }

            JSObject ret = new JSObject();
            ret.put("status", status);
            ret.put("body", buf.toString("UTF-8"));
            ret.put("headers", outHeaders);
            call.resolve(ret);
        } catch (Exception e) {
            // A connect longer than 8 s or a read silent for 60 s ends here, for example as
            // "SocketTimeoutException: ...".
            call.reject(e.getClass().getSimpleName() + ": " + e.getMessage());
        } finally { if (conn != null) conn.disconnect(); }
    }

    @PluginMethod
    public void request(PluginCall call) {
        String url = call.getString("url");
        // Upper-casing lets callers pass "post" or "Post".
        String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
        String networkName = call.getString("network", "default");
        JSObject headers = call.getObject("headers", new JSObject());
        String body = call.getString("body");

        if (url == null) { call.reject("url is required"); return; }
        // HttpURLConnection's setRequestMethod throws ProtocolException for PATCH, so it is
        // refused before any connection.
        if (method.equals("PATCH")) { call.reject("PATCH is not supported, use POST to /rest/<menu>/set"); return; }

        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // ask Android to bring up mobile data and wait up to 10 s for it
        if (networkName.equals("cellular")) {
            NetworkRequest req = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
            // onAvailable runs on a system callback thread, so the blocking exchange moves to its
            // own thread; unregistering afterwards releases the request so mobile data is no
            // longer held up for it.
            cm.requestNetwork(req, new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network net) {
                    new Thread(() -> {
                        doRequest(call, net, url, method, headers, body);
                        try { cm.unregisterNetworkCallback(this); } catch (Exception ignored) {}
                    }).start();
                }
                // Fires once the 10000 ms timeout passes with no matching network.
                @Override public void onUnavailable() {
                    call.reject("Android could not bring up mobile data within 10 s");
                    try { cm.unregisterNetworkCallback(this); } catch (Exception ignored) {}
                }
            }, 10000);
            return;
        }

        // Network I/O on the main thread is refused by Android, hence the thread; any name other
        // than "cellular" or "wifi", including "default", uses the system default route.
        new Thread(() -> {
            if (networkName.equals("wifi")) {
                Network wifi = find(NetworkCapabilities.TRANSPORT_WIFI);
                if (wifi == null) { call.reject("No wifi network is connected"); return; }
                doRequest(call, wifi, url, method, headers, body);
            } else {
                doRequest(call, null, url, method, headers, body);
            }
        }).start();
    }

    /**
     * Method and network still come from the call's fields, so a get call carrying method POST
     * sends a POST.
     */
    @PluginMethod
    public void get(PluginCall call) { request(call); }

    // return the IPv4 address of the phone on the connected wifi
    @PluginMethod
    public void wifiAddress(PluginCall call) {
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = find(NetworkCapabilities.TRANSPORT_WIFI);
        if (wifi == null) { call.reject("No wifi network is connected"); return; }
        LinkProperties lp = cm.getLinkProperties(wifi);
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                // The first IPv4 address wins and IPv6 addresses are skipped, so a wifi link with
                // only IPv6 ends in the rejection below.
                if (la.getAddress() instanceof Inet4Address) {
                    JSObject ret = new JSObject();
                    ret.put("ip", la.getAddress().getHostAddress());
                    call.resolve(ret);
                    return;
                }
            }
        }
        call.reject("The phone has no IPv4 address on the WiFi yet");
    }
}
