/*
 * Tests the wallet and device tasks the bridge offers the page. These are keeping the wallet
 * across launches, permission and discoverability requests, saving a MAC, listing bonded devices,
 * sending and reloading COP, refusing overdrafts, clipboard and sharing, and vibration. Each test
 * builds a RunningApp and checks the bridge's JSON results and the wallet state, along with what
 * Robolectric records for the activity and system services.
 */
package com.cysara.app

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.VibratorManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletJobsTest {

    @Test
    fun aSecondStartKeepsTheWallet() {
        // Both launches share the app's stored data, so the second one must load the wallet the
        // first one created instead of making a new one.
        val address = RunningApp().wallet().getString("address")
        assertEquals(address, RunningApp().wallet().getString("address"))
    }

    @Test
    fun permissionRequestAsksForWhatHasPermissionsChecks() {
        val app = RunningApp()
        // The request goes through the onRequestPermissions callback that MainActivity installs.
        // Under Robolectric's SDK level this is the API 31 set.
        app.bridge.requestBluetoothPermissions()

        val requested = shadowOf(app.activity).lastRequestedPermission.requestedPermissions
        assertArrayEquals(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE),
            requested
        )
        // Asking for permissions does not grant them. hasPermissions only turns true after every
        // requested permission is granted.
        assertFalse(JSONObject(app.bridge.getBluetoothInfo()).getBoolean("hasPermissions"))
        shadowOf(app.activity.application).grantPermissions(*requested)
        assertTrue(JSONObject(app.bridge.getBluetoothInfo()).getBoolean("hasPermissions"))
    }

    @Test
    fun requestDiscoverableAsksFor300Seconds() {
        val app = RunningApp()
        app.bridge.requestDiscoverable()

        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.action)
        // The request asks for 300 seconds of visibility. A missing extra would read as 0 and fail
        // the check.
        assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
    }

    @Test
    fun savedMacIsReportedAndAnInvalidOneIgnored() {
        val app = RunningApp()
        // The MAC is saved trimmed and upper-cased.
        app.bridge.saveBluetoothMac(" aa:bb:cc:dd:ee:0f ")
        app.bridge.saveBluetoothMac("no-es-una-mac")
        // Neither this value nor the malformed one replaces the MAC saved first.
        app.bridge.saveBluetoothMac("02:00:00:00:00:00")

        assertEquals("AA:BB:CC:DD:EE:0F", JSONObject(app.bridge.getBluetoothInfo()).getString("deviceAddress"))
        // The saved MAC is reported both in the Bluetooth info and in the wallet state.
        assertEquals("AA:BB:CC:DD:EE:0F", app.wallet().getString("deviceAddress"))
    }

    @Test
    fun bondedDevicesAreListedWithNameAndMac() {
        val app = RunningApp().bluetoothReady()
        val device = app.adapter.getRemoteDevice("11:22:33:44:55:66")
        shadowOf(device).setName("Tienda")
        shadowOf(app.adapter).setBondedDevices(setOf(device))

        val devices = JSONArray(app.bridge.getBondedDevices())
        assertEquals(1, devices.length())
        assertEquals("Tienda", devices.getJSONObject(0).getString("name"))
        assertEquals("11:22:33:44:55:66", devices.getJSONObject(0).getString("mac"))
    }

    @Test
    fun sendMoneyDebitsAndRecordsTheTransfer() {
        val app = RunningApp()
        // 41200 COP is 10.00 at 4120, so the balance drops from 380.50 to 370.50.
        val result = JSONObject(app.bridge.sendMoney("3001234567", 41200.0))

        assertTrue(result.getBoolean("success"))
        assertEquals("370.50", app.wallet().getString("balanceCrypto"))
        assertEquals("Transferencia enviada", app.latestTransaction().getString("title"))
        assertEquals("A 3001234567", app.latestTransaction().getString("subtitle"))
    }

    @Test
    fun reloadCreditsAndRecordsTheTopUp() {
        val app = RunningApp()
        // A top-up of the same amount raises the balance to 390.50 and is recorded as an incoming
        // transaction.
        val result = JSONObject(app.bridge.reloadBalanceCOP(41200.0))

        assertTrue(result.getBoolean("success"))
        assertEquals("390.50", app.wallet().getString("balanceCrypto"))
        assertEquals("Recarga de saldo", app.latestTransaction().getString("title"))
        assertTrue(app.latestTransaction().getBoolean("isIncoming"))
    }

    @Test
    fun amountsAboveTheBalanceAreRefused() {
        val app = RunningApp().bluetoothReady()
        // This is just one cent of balance above 380.50, converted to COP, so both operations must
        // be refused.
        val tooMuch = 380.51 * 4120

        // The Bluetooth payment and the transfer refuse with different messages.
        val payment = JSONObject(app.bridge.sendBluetoothPayment("11:22:33:44:55:66", tooMuch, "Compra"))
        val transfer = JSONObject(app.bridge.sendMoney("3001234567", tooMuch))

        assertEquals("Saldo insuficiente en tu cuenta.", payment.getString("error"))
        assertEquals("Fondos insuficientes en tu cuenta.", transfer.getString("error"))
        // The refusal happens before any GATT connection is opened, and no transaction is
        // recorded.
        assertTrue(shadowOf(app.adapter.getRemoteDevice("11:22:33:44:55:66")).bluetoothGatts.isEmpty())
        assertEquals("380.50", app.wallet().getString("balanceCrypto"))
        assertEquals(3, app.wallet().getJSONArray("transactions").length())
    }

    @Test
    fun copyFillsTheClipboardAndShareOpensTheChooser() {
        val app = RunningApp()
        val address = app.wallet().getString("address")
        app.bridge.copyToClipboard(address, "Dirección")
        app.bridge.shareText(address, "Compartir dirección")

        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text)
        // The toast text is the given label followed by a fixed suffix.
        assertEquals("Dirección copiado al portapapeles", ShadowToast.getTextOfLatestToast())
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(address, shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun vibrateGivesHapticFeedback() {
        val app = RunningApp()
        // The argument is the duration in milliseconds, which the default vibrator receives
        // unchanged.
        app.bridge.vibrate(200)

        val vibrator = (app.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        assertTrue(shadowOf(vibrator).isVibrating)
        assertEquals(200, shadowOf(vibrator).milliseconds)
    }
}
