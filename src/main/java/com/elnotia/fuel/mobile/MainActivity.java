/*
 * Hosts the Capacitor bridge and registers PdNeoDiscoveryPlugin before super.onCreate, which
 * builds the bridge from the plugins registered so far.
 */
package com.elnotia.fuel.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(PdNeoDiscoveryPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
