/*
 * Hosts the app's page in a full-screen WebView with JavaScript on, and exposes a
 * CryptoEngineBridge to that page as window.CryptoEngine. The bridge gets the activity, starts its
 * Bluetooth setup and receives a callback for asking Bluetooth permissions. When the activity is
 * destroyed, the bridge's payment server is stopped and its receivers are unregistered.
 */
package com.cysara.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.webkit.WebView

class MainActivity : Activity() {

    private lateinit var bridge: CryptoEngineBridge

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        setContentView(webView)

        bridge = CryptoEngineBridge(this, webView)
        bridge.initBluetooth()
        // Los mismos permisos que BluetoothPaymentManager.hasPermissions verifica según la versión
        bridge.onRequestPermissions = {
            val permisos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later the runtime Bluetooth permissions are these three. Older
                // versions need the legacy pair plus fine location before they can scan.
                arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
            } else {
                arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
            }
            requestPermissions(permisos, 1)
        }
        // The interface is added before loadUrl because WebView only exposes it to pages loaded
        // after the call.
        webView.addJavascriptInterface(bridge, "CryptoEngine")
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onDestroy() {
        // This runs before super.onDestroy so the server and the broadcast receivers are released
        // while the activity is still valid. The scan test checks that no ACTION_FOUND receiver
        // survives destroy.
        bridge.stopPaymentServer()
        bridge.bluetoothManager?.unregisterReceivers()
        super.onDestroy()
    }
}
