/* The Capacitor host: a BridgeActivity with the app's two plugins registered. */
package com.zenberio.capacitor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SystemAutofillPlugin.class);
        registerPlugin(StorePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
