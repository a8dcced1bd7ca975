package com.pritera.setup;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // HTTP relay onto a chosen Android network: wifi, cellular, default
        registerPlugin(NetworkBindPlugin.class);

        // Plugins must be registered before this call, which creates the bridge.
        super.onCreate(savedInstanceState);
    }
}
