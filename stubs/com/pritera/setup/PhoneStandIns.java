/*
 * Stand-ins for what Robolectric's phone lacks: a WebView provider's parts, name lookups on a network
 * (the JDK has no getAllByNameOnNet), and the phone bringing up the network requestNetwork asks for.
 */
package com.pritera.setup;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

public class PhoneStandIns {

    @Implements(WebView.class)
    public static class WebViewPackage extends ShadowWebView {
        @Implementation
        protected static PackageInfo getCurrentWebViewPackage() {
            PackageInfo info = new PackageInfo();
            info.packageName = "com.google.android.webview";
            info.versionName = "120.0.6099.230";
            return info;
        }
    }

    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                // Settings are null and the client is ignored, unlike Android.
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    @Implements(Network.class)
    public static class Dns extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            // Uses the JVM's resolver and ignores the network, unlike Android, which resolves on
            // this network.
            return InetAddress.getAllByName(host);
        }
    }

    @Implements(ConnectivityManager.class)
    public static class Radio extends ShadowConnectivityManager {
        @Implementation
        @Override
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback, int timeoutMs) {
            super.requestNetwork(request, callback, timeoutMs);
            // Calls back at once and ignores timeoutMs, unlike Android, which calls back later and
            // sends onUnavailable only after the timeout.
            for (Network n : getAllNetworks()) {
                NetworkCapabilities caps = getNetworkCapabilities(n);
                if (caps != null && Arrays.stream(request.getTransportTypes()).allMatch(caps::hasTransport)) { callback.onAvailable(n); return; }
            }
            callback.onUnavailable();
        }
    }
}
