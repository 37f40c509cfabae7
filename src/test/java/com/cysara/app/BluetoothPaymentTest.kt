/*
 * Robolectric tests that drive Bluetooth payments through the same bridge the page uses, with the
 * test acting as the nearby phone. They feed GATT writes to the manager's server, RFCOMM sockets,
 * ACTION_FOUND broadcasts and GATT client callbacks. They then check the JavaScript the bridge
 * evaluates and the wallet state. The wallet starts at 380.50 with three transactions. At the rate
 * of 4120, 41200 COP is 10.00, so a received payment shows 390.50 and a sent one shows 370.50.
 */
package com.cysara.app

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Looper
import android.os.ParcelUuid
import java.time.Duration
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * El socket RFCOMM inseguro del pagador es el mismo que la prueba toma para hacer de cobrador;
 * connectedMacs anota a qué dispositivo se pidió.
 */
@Implements(BluetoothDevice::class)
class ShadowPayerDevice : ShadowBluetoothDevice() {
    /**
     * This is the BluetoothDevice being shadowed, so its address is the remote MAC the manager
     * asked to connect to.
     */
    @RealObject
    private lateinit var device: BluetoothDevice

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket {
        // The MAC is recorded before the call is delegated to the secure-socket path. The payer
        // then gets the socket the test prepares for that device with
        // createRfcommSocketToServiceRecord.
        connectedMacs.add(device.address)
        return createRfcommSocketToServiceRecord(uuid)
    }

    companion object {
        /**
         * This list lives in the companion and nothing here clears it. The exact-list check in the
         * RFCOMM fallback test holds only while that is the single test that applies this shadow.
         */
        val connectedMacs = mutableListOf<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
class BluetoothPaymentTest {

    /**
     * The same MAC serves as the sender of incoming GATT writes and as the target of outgoing
     * payments.
     */
    private val payerMac = "11:22:33:44:55:66"
    /**
     * The voucher carries 41200 COP, which becomes 10.00 in balance. The "é" in senderName puts a
     * two-byte UTF-8 sequence into the bytes, which the fragment test splits.
     */
    private val voucher = JSONObject()
        .put("type", "PAYMENT_TRANSFER").put("voucherId", "PAG-777").put("amountCOP", 41200.0)
        .put("senderName", "Inés").put("concept", "Almuerzo").put("token", "tok-777").toString()

    private fun collecting(): RunningApp {
        val app = RunningApp().bluetoothReady()
        // The server is started with the voucher's own amount and concept.
        assertTrue(app.bridge.startPaymentServer(41200.0, "Almuerzo"))
        return app
    }

    /**
     * Reads the manager's private gattServer by reflection and simulates a remote write of one
     * packet to its payment characteristic. The arguments are request id 1, not a prepared write,
     * response needed, and offset 0.
     */
    private fun gattWrite(app: RunningApp, packet: ByteArray) {
        val server = app.managerField<BluetoothGattServer>("gattServer")!!
        val characteristic = server.getService(BluetoothPaymentManager.PLATA_SERVICE_UUID)
            .getCharacteristic(BluetoothPaymentManager.PLATA_CHAR_UUID)
        shadowOf(server).notifyOnCharacteristicWriteRequest(
            app.adapter.getRemoteDevice(payerMac), 1, characteristic, false, true, 0, packet
        )
    }

    /** El servicio de cobro que expone el teléfono cercano. */
    private fun collectorService() = BluetoothGattService(BluetoothPaymentManager.PLATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // A write-only characteristic with no permission flags, enough for the manager to find the
        // service and write to it.
        addCharacteristic(BluetoothGattCharacteristic(BluetoothPaymentManager.PLATA_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
    }

    private fun assertReceived(app: RunningApp) {
        // The callback arguments are checked in this order: amount, sender name, voucher id,
        // concept. Only the prefix is compared, so anything the bridge adds after them is ignored.
        assertTrue(app.lastJs()!!.startsWith("window.onPaymentReceived && window.onPaymentReceived(41200.0, \"Inés\", \"PAG-777\", \"Almuerzo\")"))
        assertEquals("390.50", app.wallet().getString("balanceCrypto"))
        assertEquals("Pago recibido", app.latestTransaction().getString("title"))
        // The voucher id is stored as the transaction's cryptoTxHash.
        assertEquals("PAG-777", app.latestTransaction().getString("cryptoTxHash"))
    }

    /** Espera hasta 5 s a que un hilo de fondo cumpla la condición, corriendo lo que deje en el hilo principal. */
    private fun awaitUntil(condition: () -> Boolean) {
        // On timeout the loop just returns. The assertion that follows is what then fails.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun awaitTransaction(app: RunningApp, title: String) =
        awaitUntil { app.latestTransaction().getString("title") == title }

    @Test
    fun collectingCreditsAGattVoucherUntilStopped() {
        val app = collecting()
        assertTrue(JSONObject(app.bridge.getBluetoothInfo()).getBoolean("isServerRunning"))
        // Starting to collect also begins exactly one BLE advertisement.
        assertEquals(1, shadowOf(app.adapter.bluetoothLeAdvertiser).advertisementRequestCount)

        gattWrite(app, voucher.toByteArray())
        assertReceived(app)
        // El mismo voucher otra vez, uno sin token y uno con monto negativo no mueven el saldo
        gattWrite(app, voucher.toByteArray())
        gattWrite(app, JSONObject(voucher).put("token", "").toString().toByteArray())
        gattWrite(app, JSONObject(voucher).put("token", "tok-778").put("amountCOP", -41200.0).toString().toByteArray())
        // The result is discarded. The call only idles the main looper so that any posted work
        // finishes before the balance is read.
        app.lastJs()
        assertEquals("390.50", app.wallet().getString("balanceCrypto"))
        // Four is the three initial transactions plus the single accepted voucher. None of the
        // three rejected writes adds a record.
        assertEquals(4, app.wallet().getJSONArray("transactions").length())

        val server = app.managerField<BluetoothGattServer>("gattServer")!!
        app.bridge.stopPaymentServer()
        // The server reference is read before stopping, because stopping must close that GATT
        // server.
        assertTrue(shadowOf(server).isClosed)
        assertFalse(JSONObject(app.bridge.getBluetoothInfo()).getBoolean("isServerRunning"))
    }

    @Test
    fun fragmentsOutOfOrderMakeOnePayment() {
        val app = collecting()
        // El corte cae dentro de la "é", que ocupa dos bytes en UTF-8
        val bytes = voucher.toByteArray()
        // The cut is one past the first negative byte, which is the lead byte of the "é". The
        // first fragment therefore ends in the middle of that character.
        val cut = bytes.indexOfFirst { it < 0 } + 1
        // The header reads as CHK:<id>:<index>:<total>:. The second fragment (index 1) is sent
        // first.
        gattWrite(app, "CHK:ab12:1:2:".toByteArray() + bytes.copyOfRange(cut, bytes.size))
        app.lastJs()
        // While a fragment is still missing, nothing is recorded.
        assertEquals(3, app.wallet().getJSONArray("transactions").length())
        // With both fragments present, a single payment is credited. This shows that the bytes are
        // joined before they are decoded as UTF-8.
        gattWrite(app, "CHK:ab12:0:2:".toByteArray() + bytes.copyOfRange(0, cut))
        assertReceived(app)
    }

    @Test
    fun rfcommVoucherLineIsAnsweredWithPaymentAck() {
        val app = collecting()
        // The listening socket appears from a background thread, so the test waits for it before
        // connecting.
        awaitUntil { app.managerField<BluetoothServerSocket>("serverSocket") != null }
        val listener = app.managerField<BluetoothServerSocket>("serverSocket")!!
        val socket = shadowOf(listener).deviceConnected(app.adapter.getRemoteDevice(payerMac))
        // The voucher is sent as one newline-terminated line.
        shadowOf(socket).inputStreamFeeder.write((voucher + "\n").toByteArray())

        // The acknowledgement is read back as a single JSON line from what the manager writes to
        // the socket.
        val ack = JSONObject(shadowOf(socket).outputStreamSink.bufferedReader().readLine())
        assertEquals("PAYMENT_ACK", ack.getString("type"))
        assertEquals("SUCCESS", ack.getString("status"))
        // The acknowledgement can arrive before the wallet is updated, so the test waits for the
        // transaction.
        awaitTransaction(app, "Pago recibido")
        assertReceived(app)
        app.bridge.stopPaymentServer()
    }

    @Test
    fun scanReportsEachFoundDeviceOnce() {
        val app = RunningApp().bluetoothReady()
        assertTrue(app.bridge.scanBluetoothDevices())
        val tienda = app.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        shadowOf(tienda).setName("Tienda")
        val kiosko = app.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")
        shadowOf(kiosko).setName("Kiosko")
        // Tienda is broadcast twice, yet it must be reported only once.
        for (device in listOf(tienda, kiosko, tienda)) {
            app.activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        }

        val js = app.lastJs()!!
        val devices = JSONArray(js.substringAfter("window.onBluetoothDevices(").substringBeforeLast(");"))
        // The devices are listed in the order they were first found, with duplicates dropped.
        assertEquals(2, devices.length())
        assertEquals("Tienda", devices.getJSONObject(0).getString("name"))
        assertEquals("AA:BB:CC:DD:EE:01", devices.getJSONObject(0).getString("mac"))
        assertEquals("Kiosko", devices.getJSONObject(1).getString("name"))
        assertEquals("AA:BB:CC:DD:EE:02", devices.getJSONObject(1).getString("mac"))

        // Destroying the activity goes through MainActivity.onDestroy, which must unregister the
        // discovery receiver.
        app.controller.pause().stop().destroy()
        assertTrue(shadowOf(app.activity.application).registeredReceivers.none { it.intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) })
    }

    @Test
    fun paymentOverGattToTheGivenMacDebitsTheBalance() {
        val app = RunningApp().bluetoothReady()
        val result = JSONObject(app.bridge.sendBluetoothPayment(payerMac, 41200.0, "Almuerzo"))
        // Success here only means the attempt started. The debit is checked after the simulated
        // connection.
        assertTrue(result.getBoolean("success"))

        val gatt = shadowOf(app.adapter.getRemoteDevice(payerMac)).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(collectorService())
        // Reporting a connected state is enough for the voucher to be written, as the next line
        // reads it.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothGatt.STATE_CONNECTED)

        val sent = JSONObject(String(shadowOf(gatt).latestWrittenBytes))
        assertEquals("PAYMENT_TRANSFER", sent.getString("type"))
        assertEquals(41200.0, sent.getDouble("amountCOP"), 0.0)
        // The device has no name, so the peer is reported as "Dispositivo " followed by its MAC.
        assertTrue(app.lastJs()!!.startsWith("window.onPaymentSent && window.onPaymentSent(41200.0, \"Dispositivo $payerMac\""))
        assertEquals("370.50", app.wallet().getString("balanceCrypto"))
        assertEquals("Pago realizado", app.latestTransaction().getString("title"))
        assertEquals("Almuerzo", app.latestTransaction().getString("subtitle"))
    }

    @Test
    fun withTheDefaultMtuEveryGattFragmentFitsIn20Bytes() {
        val app = RunningApp().bluetoothReady()
        assertTrue(JSONObject(app.bridge.sendBluetoothPayment(payerMac, 41200.0, "Almuerzo")).getBoolean("success"))
        val gatt = shadowOf(app.adapter.getRemoteDevice(payerMac)).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(collectorService())
        // The app's callback is kept and wrapped, so every written characteristic value is
        // captured before being passed on.
        val appCallback = shadowOf(gatt).gattCallback
        val packets = mutableListOf<ByteArray>()
        shadowOf(gatt).gattCallback = object : BluetoothGattCallback() {
            override fun onServicesDiscovered(gattClient: BluetoothGatt?, status: Int) = appCallback.onServicesDiscovered(gattClient, status)

            override fun onCharacteristicWrite(gattClient: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                packets.add(characteristic!!.value)
                appCallback.onCharacteristicWrite(gattClient, characteristic, status)
            }
        }
        // La negociación del MTU falla: quedan 23 bytes, 20 de ellos para datos
        appCallback.onMtuChanged(gatt, 23, BluetoothGatt.GATT_FAILURE)

        assertTrue(packets.size > 1)
        // 23 bytes of MTU minus the 3-byte ATT header leaves 20. The voucher therefore has to be
        // split into several packets, none larger than 20 bytes.
        assertTrue(packets.all { it.size <= 20 })
        assertTrue(app.lastJs()!!.startsWith("window.onPaymentSent"))
        assertEquals("370.50", app.wallet().getString("balanceCrypto"))
    }

    @Test
    fun payingByNameScansForThatNameOnTheCollectorService() {
        val app = RunningApp().bluetoothReady()
        val qr = JSONObject().put("amount", 41200.0).put("name", "Tienda").put("concept", "Almuerzo")
        // This QR has a name but no MAC, so the manager has to search for the collector.
        assertTrue(JSONObject(app.bridge.sendPayment(qr.toString())).getBoolean("success"))

        // Exactly one scan is active, with a single filter on the payment service UUID and the QR
        // name.
        val filter = shadowOf(app.adapter.bluetoothLeScanner).activeScans.single().scanFilters().single()
        assertEquals(ParcelUuid(BluetoothPaymentManager.PLATA_SERVICE_UUID), filter.serviceUuid)
        assertEquals("Tienda", filter.deviceName)
    }

    @Test
    @Config(shadows = [ShadowPayerDevice::class])
    fun withoutGattThePaymentFallsBackToRfcommOnAPairedDevice() {
        val app = RunningApp().bluetoothReady()
        val tienda = app.adapter.getRemoteDevice(payerMac)
        shadowOf(tienda).setName("Tienda")
        shadowOf(tienda).setBondState(BluetoothDevice.BOND_BONDED)
        // Un emparejado sin nombre va primero y no debe recibir el pago
        val unnamed = app.adapter.getRemoteDevice("66:55:44:33:22:11")
        shadowOf(unnamed).setBondState(BluetoothDevice.BOND_BONDED)
        // The bonded set keeps insertion order, so the unnamed device is listed before Tienda.
        shadowOf(app.adapter).setBondedDevices(linkedSetOf(unnamed, tienda))
        val socket = tienda.createRfcommSocketToServiceRecord(BluetoothPaymentManager.PLATA_SERVICE_UUID)
        // The collector's acknowledgement is queued on the prepared socket before the payment
        // starts.
        shadowOf(socket).inputStreamFeeder.write("{\"type\":\"PAYMENT_ACK\",\"status\":\"SUCCESS\"}\n".toByteArray())

        val qr = JSONObject().put("mac", payerMac).put("amount", 41200.0).put("name", "Tienda").put("concept", "Almuerzo").put("code", "PAG-123")
        assertTrue(JSONObject(app.bridge.sendPayment(qr.toString())).getBoolean("success"))
        // This advances the main looper clock by 25 s, so any work posted there with a delay up to
        // that long gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        awaitTransaction(app, "Pago realizado")

        // Only the bonded device whose MAC matches the QR was connected to.
        assertEquals(listOf(payerMac), ShadowPayerDevice.connectedMacs)
        val sent = JSONObject(shadowOf(socket).outputStreamSink.bufferedReader().readLine())
        // The voucher id comes from the QR's code field.
        assertEquals("PAG-123", sent.getString("voucherId"))
        assertEquals("370.50", app.wallet().getString("balanceCrypto"))
        assertTrue(app.lastJs()!!.contains("window.onPaymentSent(41200.0, \"Tienda\", \"PAG-123\", \"Almuerzo\")"))
    }

    @Test
    fun bluetoothOffReachesOnPaymentError() {
        val app = RunningApp()
        shadowOf(app.adapter).setEnabled(false)
        // The call still reports success. The failure reaches the page later through
        // onPaymentError.
        assertTrue(JSONObject(app.bridge.sendBluetoothPayment(payerMac, 41200.0, "Almuerzo")).getBoolean("success"))

        assertEquals("window.onPaymentError && window.onPaymentError(\"Bluetooth desactivado. Por favor actívalo.\");", app.lastJs())
        // With Bluetooth off, the balance stays unchanged.
        assertEquals("380.50", app.wallet().getString("balanceCrypto"))
    }
}
