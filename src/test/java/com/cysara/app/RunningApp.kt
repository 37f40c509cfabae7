package com.cysara.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** MainActivity lanzada como la lanza Android, con el objeto que la página ve como window.CryptoEngine. */
class RunningApp {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity = controller.get()
    val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val bridge = shadowOf(webView).getJavascriptInterface("CryptoEngine") as CryptoEngineBridge
    val adapter: BluetoothAdapter = (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Bluetooth encendido y los permisos concedidos. */
    fun bluetoothReady(): RunningApp {
        shadowOf(adapter).setEnabled(true)
        shadowOf(activity.application).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
        )
        return this
    }

    /** Corre lo pendiente en el hilo principal y devuelve la última llamada a la página. */
    fun lastJs(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(webView).lastEvaluatedJavascript
    }

    fun wallet() = JSONObject(bridge.getWalletState())

    fun latestTransaction(): JSONObject = wallet().getJSONArray("transactions").getJSONObject(0)

    /** Lee un campo privado del manager, como lo vería el teléfono cercano conectado a él. */
    @Suppress("UNCHECKED_CAST")
    fun <T> managerField(name: String): T? {
        val field = BluetoothPaymentManager::class.java.getDeclaredField(name)
        field.isAccessible = true
        return field.get(bridge.bluetoothManager) as T?
    }
}
