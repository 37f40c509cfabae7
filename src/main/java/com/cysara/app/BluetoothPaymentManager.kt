/*
 * Lets one device both receive and send payment payloads over Bluetooth. As a receiver it
 * advertises over BLE, accepts writes on a GATT characteristic and listens on an RFCOMM socket. As
 * a sender, connectAndSendPayment tries a direct GATT connection or a filtered BLE scan first,
 * then falls back to bonded-device lookup, classic discovery and bonding, ending in a line-based
 * RFCOMM exchange. Each asynchronous stage (BLE scan, GATT connection, classic discovery, bonding)
 * pairs an AtomicBoolean set with compareAndSet with a delayed timeout on the main looper. Large
 * GATT payloads travel as "CHK:" fragments that the receiving side reassembles in a buffer keyed
 * by transfer id. Results and status texts are posted to the main thread, with onMessageReceived's
 * Boolean true for payloads received here and false for payloads this device sent.
 */
package com.cysara.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * onMessageReceived receives the payload string and a flag. Every call site posts it through
 * mainHandler, so it always runs on the main thread. The flag is true when the payload came in
 * through GATT or RFCOMM and false after this device finished sending it.
 */
class BluetoothPaymentManager(
    private val context: Context,
    private val onMessageReceived: (String, Boolean) -> Unit
) {
    /**
     * The one service UUID is used everywhere. It is advertised, filtered on when scanning, hosts
     * the GATT service and names the RFCOMM service record, so sender and receiver only find each
     * other while they agree on it.
     */
    companion object {
        private const val TAG = "PlataBluetooth"
        /**
         * The name given to the RFCOMM service record when listening. The connecting side looks
         * the record up by UUID, not by this name.
         */
        private const val SERVICE_NAME = "PlataDirectPayment"
        val PLATA_SERVICE_UUID: UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66")
        /**
         * The GATT server passes only writes on this characteristic to reassembly. The client
         * writes every packet and fragment to it.
         */
        val PLATA_CHAR_UUID: UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a67")
        
        // Alias de PLATA_SERVICE_UUID
        val PLATA_UUID: UUID = PLATA_SERVICE_UUID

        // Ensamblaje de fragmentos GATT: la cabecera CHK reserva 3 cifras para el total
        private const val MAX_CHUNKS = 999
        /**
         * Caps how many transfer ids may hold partial fragments at once. When a new id arrives
         * while 16 are pending, the oldest inserted id is dropped, because mutableMapOf keeps
         * insertion order.
         */
        private const val MAX_PENDING_TRANSFERS = 16
    }

    /**
     * The safe cast yields null on devices without a Bluetooth service. Every method that needs
     * the adapter checks for null first.
     */
    private val bluetoothManager: BluetoothManager? = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val bluetoothAdapter: BluetoothAdapter? = bluetoothManager?.adapter

    /**
     * startServer sets this before any channel starts, and stopServer clears it. The RFCOMM accept
     * loop reads it on its background thread to know when to end. It also makes repeated
     * startServer calls return without restarting anything.
     */
    var isServerRunning = false
        private set
    
    // Gatt & Advertising Variables
    private var gattServer: BluetoothGattServer? = null
    /**
     * Kept so stopBleAdvertising can reach the advertiser that was started. It is null when the
     * hardware has no peripheral support.
     */
    private var bleAdvertiser: BluetoothLeAdvertiser? = null
    /**
     * stopAdvertising needs the same callback instance that startAdvertising received, so the
     * callback is stored here.
     */
    private var bleAdvertiseCallback: AdvertiseCallback? = null
    
    // Classic RFCOMM Variables
    private var serverSocket: BluetoothServerSocket? = null
    
    /**
     * Receives a JSON array string of every device found so far in the current discovery, each
     * entry with "name" and "mac". It is invoked directly from the broadcast receiver, not through
     * mainHandler.
     */
    var onDiscoveryCallback: ((String) -> Unit)? = null
    /**
     * Receives human-readable progress texts. It is invoked only from notifyStatus, which posts it
     * to the main thread.
     */
    var onStatusCallback: ((String) -> Unit)? = null

    /**
     * Delivers callbacks on the UI thread. It also schedules every timeout: 12 s for the BLE scan,
     * 12 s for the GATT flow, 15 s for classic discovery and 30 s for bonding, plus the delayed
     * GATT close after success.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    
    // Buffer para ensamblaje de fragmentos GATT (Chunks)
    private val chunkBuffer = mutableMapOf<String, Array<String?>>()

    // Dispositivos hallados en la búsqueda en curso (MAC -> nombre) y su receptor de ACTION_FOUND
    private val discoveredDevices = linkedMapOf<String, String>()
    /**
     * The only receiver that unregisterReceivers removes. The receivers created for classic
     * fallback and bonding are local and unregister themselves.
     */
    private var discoveryReceiver: BroadcastReceiver? = null

    /**
     * Returns null when the device has no Bluetooth adapter.
     */
    fun getBluetoothAdapter(): BluetoothAdapter? = bluetoothAdapter

    // Verificar permisos según versión de Android
    fun hasPermissions(): Boolean {
        // On API 31 and above, scan, connect and advertise must all be granted, since this class
        // scans, connects and advertises. Any missing grant returns false.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
        } else {
            // Below API 31, the legacy BLUETOOTH and BLUETOOTH_ADMIN permissions plus fine
            // location are required, because those versions need location to deliver discovery
            // results.
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    // Obtener nombre del dispositivo
    @SuppressLint("MissingPermission")
    fun getDeviceName(): String {
        // Falls back from the adapter name to Build.MODEL and then to a fixed label. Reading the
        // adapter name without BLUETOOTH_CONNECT on newer versions throws SecurityException, which
        // lands in the catch and skips straight to the model.
        return try {
            bluetoothAdapter?.name ?: Build.MODEL ?: "Dispositivo Móvil"
        } catch (e: Exception) {
            // Reached when reading the adapter name threw.
            Build.MODEL ?: "Dispositivo Móvil"
        }
    }

    // Obtener dirección MAC del dispositivo
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getDeviceAddress(): String {
        // Priority 1: MAC guardada previamente (solo si es válida)
        val customMac = getSavedCustomMac()
        // A previously saved address wins, and it is validated again here, so a stored value that
        // no longer passes isValidMac is ignored.
        if (customMac.isNotEmpty() && isValidMac(customMac)) {
            return customMac
        }

        // Priority 2: Llamada via Reflection a mService (solo devuelve si es válida)
        try {
            // Reads a hidden field of the adapter through reflection and calls getAddress on the
            // object it holds. A missing field, denied access or a null value all end in the empty
            // catch and move on to the next source.
            val mServiceField = bluetoothAdapter?.javaClass?.getDeclaredField("mService")
            mServiceField?.isAccessible = true
            val binder = mServiceField?.get(bluetoothAdapter)
            if (binder != null) {
                val getAddressMethod = binder.javaClass.getMethod("getAddress")
                // A valid result is saved, so later calls return at the first check without
                // reflection.
                val mac = getAddressMethod.invoke(binder) as? String
                if (!mac.isNullOrEmpty() && isValidMac(mac)) {
                    saveCustomMac(mac)
                    return mac
                }
            }
        } catch (e: Exception) {}

        // Priority 3: Llamada via Settings.Secure
        try {
            // Reads the "bluetooth_address" secure setting. A valid value is saved just like the
            // reflection result.
            val address = Settings.Secure.getString(context.contentResolver, "bluetooth_address")
            if (!address.isNullOrBlank() && isValidMac(address)) {
                saveCustomMac(address)
                return address
            }
        } catch (e: Exception) {}

        // Priority 4: Dirección reportada por el adaptador
        val suspectedMac = try {
            // Can throw SecurityException without permission, which becomes null here. On recent
            // Android versions this usually returns the masked address, which isValidMac rejects.
            bluetoothAdapter?.address
        } catch (e: Exception) {
            null
        }

        // Unlike the two sources above, this address is returned without being saved, so every
        // call repeats the whole lookup while it is the only valid source. With no valid source at
        // all, the result is an empty string.
        if (!suspectedMac.isNullOrEmpty() && isValidMac(suspectedMac)) {
            return suspectedMac
        }

        // NO guardar el MAC fictício. Retornar cadena vacía limpia.
        return ""
    }

    // Guardar la MAC forzada manualmente
    fun saveCustomMac(mac: String) {
        // Trims and upper-cases before validating and storing. For example, " aa:bb:cc:dd:ee:ff "
        // is stored as "AA:BB:CC:DD:EE:FF". Invalid input is silently ignored and the previous
        // value stays.
        val normalized = mac.trim().uppercase()
        if (isValidMac(normalized)) {
            val prefs = context.getSharedPreferences("plata_bt_config", Context.MODE_PRIVATE)
            prefs.edit().putString("custom_bt_mac", normalized).apply()
        }
    }

    // Recuperar la MAC forzada manualmente
    private fun getSavedCustomMac(): String {
        // A missing key yields "", which getDeviceAddress treats as no saved address.
        val prefs = context.getSharedPreferences("plata_bt_config", Context.MODE_PRIVATE)
        return prefs.getString("custom_bt_mac", "") ?: ""
    }

    // Solicitar modo visible
    fun requestDiscoverable(durationSeconds: Int = 300) {
        // Opens the system prompt that makes this device discoverable for durationSeconds, 300 by
        // default.
        try {
            val discoverableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE).apply {
                putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, durationSeconds)
                // NEW_TASK lets startActivity work when the context is not an Activity. Any
                // failure to start the prompt is only logged.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(discoverableIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Error al solicitar modo visible: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    fun startDiscovery(): Boolean {
        // Returns false when there is no adapter or it is disabled. Otherwise it returns the
        // adapter's own startDiscovery result.
        val adapter = bluetoothAdapter ?: return false
        if (!adapter.isEnabled) return false
        if (adapter.isDiscovering) {
            // A running discovery is cancelled so the new one starts together with the emptied
            // device list.
            adapter.cancelDiscovery()
        }
        // The receiver is registered before discovery starts, so no ACTION_FOUND broadcast is
        // missed.
        registerDiscoveryReceiver()
        return adapter.startDiscovery()
    }

    // Cada dispositivo hallado entra una vez en la lista, que se entrega a onDiscoveryCallback
    @SuppressLint("MissingPermission")
    private fun registerDiscoveryReceiver() {
        // Removing the previous receiver first keeps at most one discovery receiver registered,
        // and clearing the map starts the list fresh.
        unregisterReceivers()
        discoveredDevices.clear()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(discoveryContext: Context?, intent: Intent?) {
                // Devices are deduplicated by address. Repeated broadcasts for an address already
                // listed are ignored, so the name captured at first sighting stays. A name read
                // that throws or returns null falls back to "Dispositivo".
                val device = intent?.let { deviceFrom(it) } ?: return
                if (discoveredDevices.containsKey(device.address)) return
                val name = try { device.name } catch (e: Exception) { null }
                discoveredDevices[device.address] = name ?: "Dispositivo"

                // The whole array is rebuilt on each new device, in first-seen order because the
                // map is linked. After two finds it looks like
                // [{"name":"A","mac":"..."},{"name":"Dispositivo","mac":"..."}].
                val devices = JSONArray()
                for ((mac, deviceName) in discoveredDevices) {
                    devices.put(JSONObject().put("name", deviceName).put("mac", mac))
                }
                onDiscoveryCallback?.invoke(devices.toString())
            }
        }
        // Registered as exported so the system broadcast reaches it. It is stored so
        // unregisterReceivers can remove it later.
        ContextCompat.registerReceiver(context, receiver, IntentFilter(BluetoothDevice.ACTION_FOUND), ContextCompat.RECEIVER_EXPORTED)
        discoveryReceiver = receiver
    }

    /**
     * Uses the typed getter on API 33 and above and the deprecated untyped one below. Returns null
     * when the intent carries no device extra.
     */
    private fun deviceFrom(intent: Intent): BluetoothDevice? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
    }

    // ===============================================
    // MANEJO DEL CANAL DE RECEPCIÓN (Servidor BLE & RFCOMM)
    // ===============================================

    @SuppressLint("MissingPermission")
    fun startServer(): Boolean {
        // Fails only when the adapter is missing or disabled. Otherwise it returns true even if
        // advertising, GATT or RFCOMM fail to start, since those failures are only logged.
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            notifyStatus("Bluetooth no disponible. Por favor actívalo.")
            return false
        }

        // A second call only re-announces the ready state and does not restart any channel.
        if (isServerRunning) {
            notifyStatus("🟢 Listo para recibir pagos (BLE).")
            return true
        }

        // This must be true before the RFCOMM thread first checks its loop condition, otherwise
        // the accept loop would end at once.
        isServerRunning = true
        
        // 1. Iniciar publicidad BLE (Advertising) para que el pagador pueda descubrir este dispositivo
        startBleAdvertising()

        // 2. Configurar servidor GATT para recibir transferencias de voucher
        startGattServer()

        // 3. Mantener canal clásico RFCOMM como respaldo
        startRfcommServer()

        // Posted after the three start calls, which return without waiting for advertising or the
        // RFCOMM listener to actually come up.
        notifyStatus("🟢 Listo para recibir pagos. Esperando escaneo...")
        return true
    }

    @SuppressLint("MissingPermission")
    private fun startBleAdvertising() {
        // Without permissions, advertising is skipped silently while GATT and RFCOMM still start.
        if (!hasPermissions()) return

        try {
            // Null when the hardware cannot advertise. In that case the method only logs and
            // returns.
            bleAdvertiser = bluetoothAdapter?.bluetoothLeAdvertiser
            if (bleAdvertiser == null) {
                Log.d(TAG, "BLE Advertiser no disponible en este dispositivo")
                return
            }

            // Fast, high-power, connectable advertising, since the sender must open a GATT
            // connection. A timeout of 0 keeps it running until stopAdvertising.
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build()

            // Advertising Data: incluimos el UUID del servicio de plata y
            // excluimos el nombre para respetar el límite de 31 bytes del campo de Advertising.
            val data = AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .addServiceUuid(ParcelUuid(PLATA_SERVICE_UUID))
                .build()

            // Scan Response Data: incluimos el nombre del dispositivo en un payload separado
            val scanResponse = AdvertiseData.Builder()
                .setIncludeDeviceName(true)
                .build()

            // Both outcomes are only logged. A failure does not clear isServerRunning or notify
            // the UI.
            val callback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
                    Log.i(TAG, "BLE Advertising iniciado con éxito")
                }

                override fun onStartFailure(errorCode: Int) {
                    Log.w(TAG, "BLE Advertising falló con código: $errorCode")
                }
            }
            // Stored before startAdvertising so stopBleAdvertising can pass the same instance.
            bleAdvertiseCallback = callback

            bleAdvertiser?.startAdvertising(settings, data, scanResponse, callback)

        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando publicidad BLE: ${e.message}")
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopBleAdvertising() {
        // Stops only when a callback was stored, and clears both fields in any case, so the next
        // start builds a fresh advertiser.
        try {
            val callback = bleAdvertiseCallback
            if (callback != null) {
                bleAdvertiser?.stopAdvertising(callback)
            }
        } catch (e: Exception) {}
        bleAdvertiseCallback = null
        bleAdvertiser = null
    }

    @SuppressLint("MissingPermission")
    private fun startGattServer() {
        // Skipped without permissions or without a BluetoothManager. RFCOMM can still receive in
        // that case.
        if (!hasPermissions() || bluetoothManager == null) return

        try {
            // Closes any previous server and clears chunkBuffer, so repeated starts do not stack
            // servers. This also discards transfers still in progress.
            stopGattServer() // Clean up previous instance

            val gattServerCallback = object : BluetoothGattServerCallback() {
                // Only logs. Fragments from a device that disconnects mid-transfer stay buffered
                // until they are completed, evicted or cleared by stopGattServer.
                override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
                    super.onConnectionStateChange(device, status, newState)
                    Log.i(TAG, "GattServer connectionState: device=${device?.address}, status=$status, newState=$newState")
                }

                override fun onCharacteristicWriteRequest(
                    device: BluetoothDevice?,
                    requestId: Int,
                    characteristic: BluetoothGattCharacteristic?,
                    preparedWrite: Boolean,
                    responseNeeded: Boolean,
                    offset: Int,
                    value: ByteArray?
                ) {
                    // The write is acknowledged before its content is processed, echoing the
                    // received value. The sender's onCharacteristicWrite fires from this response,
                    // so it moves on to the next fragment whether or not reassembly later
                    // succeeds.
                    super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value)
                    if (responseNeeded && device != null) {
                        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                    }

                    // Empty values and writes to other characteristics are acknowledged above but
                    // never reach reassembly.
                    if (characteristic?.uuid == PLATA_CHAR_UUID && value != null && value.isNotEmpty()) {
                        handleIncomingGattWrite(value)
                    }
                }

                // Only logs. The sender sizes its fragments from its own view of the negotiated
                // MTU.
                override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
                    super.onMtuChanged(device, mtu)
                    Log.i(TAG, "GattServer MTU changed: $mtu")
                }
            }

            // The server opens first, and the service is attached afterwards. Callbacks that fire
            // later reach this new gattServer through the field.
            gattServer = bluetoothManager.openGattServer(context, gattServerCallback)

            val service = BluetoothGattService(PLATA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // Declares read, write, write-without-response and notify. The sender uses only
            // acknowledged writes.
            val characteristic = BluetoothGattCharacteristic(
                PLATA_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ or
                BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            )

            service.addCharacteristic(characteristic)
            // The service is attached without waiting for onServiceAdded, which is not overridden
            // here.
            gattServer?.addService(service)

            Log.i(TAG, "GattServer configurado y activo con PLATA_SERVICE_UUID")

        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando GattServer: ${e.message}", e)
        }
    }

    /**
     * Synchronized on the same instance as stopGattServer, so writes arriving on binder threads
     * and teardown never touch chunkBuffer at the same time.
     */
    @Synchronized
    private fun handleIncomingGattWrite(bytes: ByteArray) {
        try {
            // The UTF-8 decode is used only to test the prefix and as the whole payload on the
            // single-packet path.
            val textPacket = String(bytes, Charsets.UTF_8)
            if (textPacket.startsWith("CHK:")) {
                // Formato de Fragmento: CHK:uuidCorto:idx:total:data
                // Los datos se leen byte a byte (ISO-8859-1): un fragmento puede cortar un carácter UTF-8
                val parts = String(bytes, Charsets.ISO_8859_1).split(":", limit = 5)
                // limit = 5 keeps colons inside the data. For example, "CHK:a1b2:0:3:{\"x\":1}"
                // gives id "a1b2", index 0, total 3 and data {"x":1}. A fragment with fewer than
                // five parts is dropped.
                if (parts.size == 5) {
                    val transferId = parts[1]
                    // A non-numeric index becomes 0 and a non-numeric total becomes 1. Any total
                    // outside 1..999 drops the packet before any buffer is created.
                    val index = parts[2].toIntOrNull() ?: 0
                    val total = parts[3].toIntOrNull() ?: 1
                    val data = parts[4]
                    if (total !in 1..MAX_CHUNKS) return
                    // Eviction happens only for a new id while 16 are already pending, so
                    // fragments for known ids never push out other transfers.
                    if (!chunkBuffer.containsKey(transferId) && chunkBuffer.size >= MAX_PENDING_TRANSFERS) {
                        chunkBuffer.remove(chunkBuffer.keys.first())
                    }

                    // The array is sized by the total in the first fragment seen for an id, and
                    // totals in later fragments are ignored. An index outside that size is
                    // dropped, and a repeated index overwrites the earlier data.
                    val buffer = chunkBuffer.getOrPut(transferId) { Array(total) { null } }
                    if (index in buffer.indices) {
                        buffer[index] = data
                    }

                    // Validar si ya llegaron todos los fragmentos
                    var complete = true
                    // Complete once no slot is null. With total 3, nothing is delivered until
                    // indexes 0, 1 and 2 have all arrived, in any order.
                    for (chunk in buffer) {
                        if (chunk == null) {
                            complete = false
                            break
                        }
                    }

                    if (complete) {
                        // Fragments are joined in index order and turned back into bytes with
                        // ISO-8859-1, which maps each char to one byte without loss. The bytes are
                        // then decoded as UTF-8, so a multi-byte character split across two
                        // fragments comes out whole. The entry is removed before delivery.
                        val fullVoucher = String(buffer.filterNotNull().joinToString("").toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
                        chunkBuffer.remove(transferId)
                        processReceivedPayment(fullVoucher)
                    }
                }
            } else {
                // Pago de un solo paquete
                processReceivedPayment(textPacket)
            }
        } catch (e: Exception) {
            // Any exception is logged and the write is dropped. Fragments already buffered for
            // that id stay.
            Log.e(TAG, "Error procesando escritura GATT: ${e.message}", e)
        }
    }

    /**
     * Logs the full payload, then hands it to onMessageReceived on the main thread with the
     * received flag set to true.
     */
    private fun processReceivedPayment(payloadJson: String) {
        Log.i(TAG, "Pago recibido exitosamente por BLE GATT: $payloadJson")
        mainHandler.post {
            onMessageReceived(payloadJson, true)
        }
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun stopGattServer() {
        // The fields are cleared even if clearing or closing throws, and the fragment buffer is
        // emptied with them.
        try {
            gattServer?.clearServices()
            gattServer?.close()
        } catch (e: Exception) {}
        gattServer = null
        chunkBuffer.clear()
    }

    @SuppressLint("MissingPermission")
    private fun startRfcommServer() {
        // Ejecutar en segundo plano para no trabar la UI
        Thread {
            // Listens without authentication first and falls back to the authenticated listener if
            // that throws. Both register the service UUID so senders can find the channel by
            // lookup.
            try {
                // Assigned from the background thread, so stopRfcommServer can close it from
                // another thread.
                serverSocket = try {
                    bluetoothAdapter?.listenUsingInsecureRfcommWithServiceRecord(SERVICE_NAME, PLATA_SERVICE_UUID)
                } catch (e: Exception) {
                    bluetoothAdapter?.listenUsingRfcommWithServiceRecord(SERVICE_NAME, PLATA_SERVICE_UUID)
                }

                // accept blocks until a client connects. When stopServer closes the socket, accept
                // throws, the catch yields null and the loop sees the cleared flag and ends. While
                // the server is running, accept failures are simply retried.
                while (isServerRunning) {
                    val socket = try {
                        serverSocket?.accept()
                    } catch (e: Exception) {
                        null
                    }
                    
                    if (socket != null) {
                        // Each client is handled on its own thread, so the loop returns to accept
                        // right away.
                        handleIncomingPayment(socket)
                    }
                }
            } catch (e: Exception) {
                Log.d(TAG, "Servidor RFCOMM finalizado: ${e.message}")
            }
        }.start()
    }

    @SuppressLint("MissingPermission")
    private fun stopRfcommServer() {
        try {
            // Closing the listener is what unblocks the pending accept in the server thread.
            serverSocket?.close()
        } catch (e: Exception) {}
        serverSocket = null
    }

    fun stopServer() {
        // The flag is cleared before the RFCOMM socket closes, so the accept loop exits instead of
        // retrying.
        isServerRunning = false
        stopBleAdvertising()
        stopGattServer()
        stopRfcommServer()
        notifyStatus("Canal de cobro detenido.")
    }

    // Procesar pago entrante por el canal clásico RFCOMM
    @SuppressLint("MissingPermission")
    private fun handleIncomingPayment(socket: BluetoothSocket) {
        // Reads exactly one line per connection. The acknowledgement is written before the payload
        // reaches the UI. An empty or missing line gets no reply, and the socket is simply closed.
        Thread {
            try {
                notifyStatus("Cliente conectado por canal clásico. Recibiendo...")
                val reader = BufferedReader(InputStreamReader(socket.inputStream))
                // Autoflush makes println send at once. The sender's readLine blocks on this
                // reply.
                val writer = PrintWriter(OutputStreamWriter(socket.outputStream), true)

                val voucherJson = reader.readLine()
                if (!voucherJson.isNullOrEmpty()) {
                    Log.i(TAG, "Comprobante RFCOMM recibido: $voucherJson")

                    // The sender treats any non-empty reply line as success and passes it through
                    // unchanged as its result text.
                    val successAck = JSONObject().apply {
                        put("type", "PAYMENT_ACK")
                        put("status", "SUCCESS")
                        put("timestamp", System.currentTimeMillis())
                        put("message", "Pago recibido y confirmado con éxito")
                    }
                    writer.println(successAck.toString())

                    mainHandler.post {
                        onMessageReceived(voucherJson, true)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error procesando pago entrante RFCOMM: ${e.message}", e)
            } finally {
                // The socket is closed on every path, including after a read failure.
                try { socket.close() } catch (e: Exception) {}
            }
        }.start()
    }

    // ===============================================
    // ENVÍO DE PAGO (Cliente - Descubrimiento por Nombre)
    // ===============================================

    @SuppressLint("MissingPermission")
    fun connectAndSendPayment(
        targetMac: String?,
        targetName: String?,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        // The caller's onComplete may run synchronously on the calling thread here. Later stages
        // invoke it from timeouts, background threads or main-thread posts.
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            onComplete(false, "Bluetooth desactivado. Por favor actívalo.")
            return
        }

        // The default "Cobrador" is one of the names searchAndConnectBle treats as unknown, so a
        // null targetName means scanning by service UUID alone.
        val nombreBuscado = targetName ?: "Cobrador"

        // Usar la MAC solo si es válida
        val macValida = if (targetMac != null && isValidMac(targetMac)) targetMac else null
        // With a valid address, a direct GATT attempt comes first. Any GATT failure falls back to
        // the BLE scan, which in turn can end in the classic fallback.
        if (!macValida.isNullOrEmpty()) {
            // Existe una MAC válida configurada — intentar conexión directa BLE primero
            val device: BluetoothDevice? = try {
                // getRemoteDevice throws on a malformed address. The resulting null skips to
                // scanning.
                adapter.getRemoteDevice(macValida)
            } catch (e: Exception) {
                null
            }

            if (device != null) {
                notifyStatus("Conectando directo por BLE...")
                connectGattToDevice(device, nombreBuscado, voucherJson) { success, msg ->
                    if (success) {
                        onComplete(true, msg)
                    } else {
                        // Fallback: escanear por BLE con filtro + fallback clásico
                        searchAndConnectBle(nombreBuscado, voucherJson, onComplete)
                    }
                }
                // Returning here keeps the scan from starting alongside the direct attempt. The
                // scan runs only from the failure branch.
                return
            }
        }

        // Sin MAC utilizable: descubrir por BLE
        notifyStatus("Detectando cobrador por BLE...")
        // Also reached when the address was valid but getRemoteDevice failed.
        searchAndConnectBle(nombreBuscado, voucherJson, onComplete)
    }

    // Descubrir dispositivo por BLE filtrando por la UUID de servicio Plata y conectar via GATT
    @SuppressLint("MissingPermission")
    private fun searchAndConnectBle(
        targetName: String?,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        // Shared by the single-result, batch-result and failure callbacks. compareAndSet lets only
        // the first of them act.
        val finished = AtomicBoolean(false)

        val scanner: BluetoothLeScanner? = bluetoothAdapter?.bluetoothLeScanner
        // Without a scanner or permissions, the classic fallback runs with no address, so it can
        // only match by name.
        if (scanner == null || !hasPermissions()) {
            // Sin BLE scanner o sin permisos, intentar fallback clásico como último recurso
            attemptClassicFallback(targetName, null, voucherJson, onComplete)
            return
        }

        // Filtro primario: buscar por UUID de servicio Plata en el advertisement
        val filters = mutableListOf<ScanFilter>()
        // Matches any device advertising the service UUID. The receiver puts the UUID in its
        // advertising data for this purpose.
        val uuidFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(PLATA_SERVICE_UUID))
            .build()
        filters.add(uuidFilter)

        // Con nombre, un solo filtro exige la UUID y el nombre: Android une los filtros con O,
        // y con dos filtros cualquier cobrador cercano coincidiría
        if (!targetName.isNullOrBlank() &&
            targetName != "Cobrador" && targetName != "Dispositivo Móvil" && targetName != "Móvil") {
            // For example, a targetName of "Caja 3" gives one filter that needs both the UUID and
            // that name, while "Cobrador" leaves the UUID-only filter in place.
            val nameFilter = ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(PLATA_SERVICE_UUID))
                .setDeviceName(targetName)
                .build()
            filters[0] = nameFilter
        }

        // Low-latency scanning finds the receiver quickly, at the cost of more power during the
        // scan window.
        val scanSettings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        val scanCallback = object : ScanCallback() {
            // Any device passing the filters is taken. Whether it goes on to connect is decided in
            // searchAndConnectBleOnDeviceDiscovered.
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val device = result?.device ?: return
                Log.i(TAG, "BLE detectó dispositivo: ${device.name} (${device.address})")
                searchAndConnectBleOnDeviceDiscovered(
                    finished, this,
                    scanner, targetName, voucherJson, onComplete, device
                )
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                // Only the first entry of a batch is considered.
                results?.firstOrNull()?.device?.let { device ->
                    searchAndConnectBleOnDeviceDiscovered(
                        finished, this,
                        scanner, targetName, voucherJson, onComplete, device
                    )
                }
            }

            override fun onScanFailed(errorCode: Int) {
                Log.w(TAG, "BLE scan falló: $errorCode")
                // Falls back only if no device has been taken yet, so a late failure after a match
                // does nothing.
                if (finished.compareAndSet(false, true)) {
                    // Scan BLE falló, intentar fallback clásico
                    attemptClassicFallback(targetName, null, voucherJson, onComplete)
                }
            }
        }

        try {
            // startScan can throw, for example on missing permission, which goes straight to the
            // classic fallback.
            scanner.startScan(filters, scanSettings, scanCallback)
        } catch (e: Exception) {
            Log.e(TAG, "Error iniciando scan BLE: ${e.message}")
            // BLE scan no disponible, intentar fallback clásico
            attemptClassicFallback(targetName, null, voucherJson, onComplete)
            return
        }

        // Runs on the main looper 12 s after the scan starts. It only reads the flag: when no
        // device has been taken, it stops the scan and runs the classic fallback with no address.
        mainHandler.postDelayed({
            if (!finished.get()) {
                try { scanner.stopScan(scanCallback) } catch (e: Exception) {}
                // No se encontró por BLE, intentar fallback clásico
                attemptClassicFallback(targetName, null, voucherJson, onComplete)
            }
        }, 12000)
    }

    /**
     * The first caller to flip the shared flag proceeds, and later results are ignored. Scanning
     * stops before connecting.
     */
    private fun searchAndConnectBleOnDeviceDiscovered(
        finished: AtomicBoolean,
        scanCallback: ScanCallback?,
        scanner: BluetoothLeScanner?,
        targetName: String?,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit,
        device: BluetoothDevice
    ) {
        if (finished.compareAndSet(false, true)) {
            notifyStatus("Cobrador detectado. Conectando por BLE...")
            try { scanner?.stopScan(scanCallback) } catch (_: Exception) {}
            // The GATT connection starts from the main looper. When it fails, the classic fallback
            // gets this device's address, so its second strategy can target it even without a
            // bonded name match.
            mainHandler.post {
                connectGattToDevice(device, targetName, voucherJson) { success, msg ->
                    if (success) {
                        onComplete(true, msg)
                    } else {
                        // GATT falló, intentar fallback clásico
                        Log.w(TAG, "GATT falló, activando fallback clásico...")
                        attemptClassicFallback(targetName, device.address, voucherJson, onComplete)
                    }
                }
            }
        }
    }

    // Conectar por GATT a un dispositivo BLE descubierto y enviar el voucher por una característica
    @SuppressLint("MissingPermission")
    private fun connectGattToDevice(
        device: BluetoothDevice,
        targetName: String?,
        voucherJson: String,
        onResult: (Boolean, String) -> Unit
    ) {
        // Shared by the timeout and every callback path. Whichever completes first wins, and later
        // disconnects or callbacks find it set and do nothing.
        val finished = AtomicBoolean(false)
        // Assigned from connectGatt's return value and again on connect. The { gatt } lambdas read
        // the current value when called, not at creation.
        var gatt: BluetoothGatt? = null

        // Timeout general de 12 segundos para conexión GATT
        val timeoutRunnable = Runnable {
            // The single 12 s window covers the whole flow, from connecting through the last
            // fragment's acknowledgement. Both completion helpers cancel it.
            if (finished.compareAndSet(false, true)) {
                Log.w(TAG, "Timeout conectando por BLE GATT")
                try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
                onResult(false, "Tiempo de espera agotado al conectar por BLE")
            }
        }
        mainHandler.postDelayed(timeoutRunnable, 12000)

        // Variables para la fragmentación según el MTU negociado
        var negotiatedMtu = 23 // MTU por defecto de GATT
        // Filled once when services are found and drained one packet per acknowledged write.
        val packetQueue = java.util.ArrayDeque<ByteArray>()

        val gattCallback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gattClient: BluetoothGatt?, status: Int, newState: Int) {
                Log.i(TAG, "GattClient connectionStateChange: status=$status, newState=$newState")

                // On connect, an MTU of 512 is requested, and discovery continues from
                // onMtuChanged. If the request cannot start, discovery begins right away with the
                // default MTU of 23.
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    gatt = gattClient
                    notifyStatus("Conectado por BLE. Optimizando canal...")
                    // Pedir MTU grande (512 bytes)
                    if (gattClient?.requestMtu(512) != true) {
                        gattClient?.discoverServices() // Saltar directamente si el requestMtu no arranca
                    }
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // A disconnect before completion counts as failure. After success or timeout
                    // the flag is already set, so the disconnect caused by cleanup is ignored.
                    if (!finished.get()) {
                        Log.w(TAG, "GattClient desconectado con status=$status")
                        completeGattFailure(finished, timeoutRunnable, gatt, onResult, "Desconexión del cobrador durante la transferencia")
                    }
                }
            }

            override fun onMtuChanged(gattClient: BluetoothGatt?, mtu: Int, status: Int) {
                Log.i(TAG, "GattClient onMtuChanged: mtu=$mtu, status=$status")
                // A failed negotiation falls back to 23. Service discovery runs in either case.
                negotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS) mtu else 23
                notifyStatus("Canal listo. Consultando servicios de cobro...")
                gattClient?.discoverServices()
            }

            override fun onServicesDiscovered(gattClient: BluetoothGatt?, status: Int) {
                // Both the service and the characteristic must be present on the receiver.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val service = gattClient?.getService(PLATA_SERVICE_UUID)
                    val characteristic = service?.getCharacteristic(PLATA_CHAR_UUID)

                    if (characteristic != null && gattClient != null) {
                        notifyStatus("Transmitiendo pago por BLE...")
                        val payloadBytes = voucherJson.toByteArray(Charsets.UTF_8)

                        // Calcular el tamaño de fragmentación según el MTU negociado (mtu - 3 bytes de cabecera ATT)
                        val chunkSize = (negotiatedMtu - 3).coerceAtLeast(20)

                        // chunkSize is MTU minus 3, but at least 20, so MTU 512 gives 509 and MTU
                        // 23 gives 20. A payload that fits goes in one write with no header, which
                        // the receiver treats as a whole payload.
                        if (payloadBytes.size <= chunkSize) {
                            // Vouchers pequeños en un solo paquete
                            writeGattBytes(gattClient, characteristic, payloadBytes)
                        } else {
                            // Vouchers grandes transmitidos por fragmentación/chunking
                            val transferId = UUID.randomUUID().toString().take(4)
                            // The transfer id is the first 4 characters of a random UUID, so the
                            // header prefix is always 9 bytes.
                            val headerPrefix = "CHK:$transferId:"
                            // The 9-byte prefix plus up to 3-digit index and total and two colons
                            // comes to at most 17 bytes, within the 18 reserved. For example, 509
                            // leaves 491 payload bytes per fragment, while 20 leaves only 2.
                            val availableChunkSize = (chunkSize - 18).coerceAtLeast(1) // Reservar espacio para la cabecera CHK:id:idx:total:

                            // Ceiling division. A 1200-byte payload at 491 gives (1200+490)/491 =
                            // 3 fragments of 491, 491 and 218 bytes. At MTU 23, 100 bytes gives 50
                            // fragments.
                            val totalChunks = (payloadBytes.size + availableChunkSize - 1) / availableChunkSize
                            for (i in 0 until totalChunks) {
                                val start = i * availableChunkSize
                                val end = Math.min(start + availableChunkSize, payloadBytes.size)
                                val chunkData = payloadBytes.copyOfRange(start, end)
                                // The header is ASCII. The data slice is cut by byte count and may
                                // split a UTF-8 character, which the receiver rebuilds through
                                // ISO-8859-1.
                                val header = "${headerPrefix}$i:$totalChunks:".toByteArray(Charsets.UTF_8)
                                
                                // Each packet is the header bytes followed by the raw data slice.
                                val packet = ByteArray(header.size + chunkData.size)
                                System.arraycopy(header, 0, packet, 0, header.size)
                                System.arraycopy(chunkData, 0, packet, header.size, chunkData.size)
                                packetQueue.add(packet)
                            }

                            // Inicializar transferencia encolada por Callbacks de escritura
                            sendNextChunk(packetQueue, finished, timeoutRunnable, voucherJson, onResult, { gatt }, gattClient, characteristic)
                        }
                    } else {
                        Log.e(TAG, "Característica de cobro no encontrada")
                        // A missing characteristic fails this attempt. Any fallback is decided by
                        // the caller's onResult.
                        completeGattFailure(finished, timeoutRunnable, gatt, onResult, "Servicio de cobro no encontrado en el dispositivo")
                    }
                } else {
                    completeGattFailure(finished, timeoutRunnable, gatt, onResult, "Error al consultar servicios: $status")
                }
            }

            // Each successful write sends the next queued fragment, so only one write is
            // outstanding at a time. For a single packet the queue is empty and the transfer
            // completes here.
            override fun onCharacteristicWrite(gattClient: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                Log.i(TAG, "GattClient onCharacteristicWrite status=$status")
                // A failed status or missing objects fails the whole transfer. Fragments already
                // written stay in the receiver's buffer.
                if (status == BluetoothGatt.GATT_SUCCESS && gattClient != null && characteristic != null) {
                    // Si quedan fragmentos en la cola de transmisión, seguimos enviando el siguiente
                    if (packetQueue.isNotEmpty()) {
                        sendNextChunk(packetQueue, finished, timeoutRunnable, voucherJson, onResult, { gatt }, gattClient, characteristic)
                    } else {
                        // Transferencia completa
                        completeGattSuccess(finished, timeoutRunnable, voucherJson, onResult, { gatt }, "{\"status\":\"SUCCESS\",\"message\":\"Pago transferido exitosamente\"}")
                    }
                } else {
                    completeGattFailure(finished, timeoutRunnable, gatt, onResult, "Error al confirmar escritura BLE (status $status)")
                }
            }
        }

        // connectGatt returns at once, and the outcome arrives through gattCallback.
        try {
            // Conectar por GATT usando transporte BLE
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: Exception) {
            // Reports failure right away. The timeout is cancelled so it cannot report a second
            // result.
            completeGattFailure(finished, timeoutRunnable, gatt, onResult, "Error al conectar por BLE: ${e.localizedMessage}")
        }
    }

    /**
     * Acts once per transfer, guarded by the shared flag. It cancels the timeout and posts
     * onMessageReceived with false before onResult, both on the main thread. Disconnect and close
     * are scheduled 400 ms later on the main looper, reading the current gatt through gattGetter.
     */
    private fun completeGattSuccess(
        finished: AtomicBoolean,
        timeoutRunnable: Runnable,
        voucherJson: String,
        onResult: (Boolean, String) -> Unit,
        gattGetter: () -> BluetoothGatt?,
        resultMsg: String
    ) {
        if (finished.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable)
            notifyStatus("¡Pago transferido y recibido con éxito!")
            mainHandler.post { 
                onMessageReceived(voucherJson, false) 
                onResult(true, resultMsg)
            }
            
            // Limpiar conexión asíncronamente
            mainHandler.postDelayed({
                try { 
                    val gattToClose = gattGetter()
                    gattToClose?.disconnect()
                    gattToClose?.close() 
                } catch (_: Exception) {}
            }, 400)
        }
    }

    /**
     * Acts once, guarded by the shared flag. It cancels the timeout, disconnects and closes at
     * once, and calls onResult on the current thread: a GATT binder thread, or the caller's thread
     * when connectGatt throws.
     */
    private fun completeGattFailure(
        finished: AtomicBoolean,
        timeoutRunnable: Runnable,
        gatt: BluetoothGatt?,
        onResult: (Boolean, String) -> Unit,
        errorMsg: String
    ) {
        if (finished.compareAndSet(false, true)) {
            mainHandler.removeCallbacks(timeoutRunnable)
            try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
            onResult(false, errorMsg)
        }
    }

    /**
     * Sends one fragment. An empty queue means every fragment was acknowledged, so the transfer is
     * completed instead.
     */
    private fun sendNextChunk(
        queue: java.util.ArrayDeque<ByteArray>,
        finished: AtomicBoolean,
        timeoutRunnable: Runnable,
        voucherJson: String,
        onResult: (Boolean, String) -> Unit,
        gattGetter: () -> BluetoothGatt?,
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        val nextChunk = queue.poll()
        if (nextChunk != null) {
            writeGattBytes(gatt, characteristic, nextChunk)
        } else {
            completeGattSuccess(finished, timeoutRunnable, voucherJson, onResult, gattGetter, "{\"status\":\"SUCCESS\",\"message\":\"Pago transferido exitosamente\"}")
        }
    }

    /**
     * WRITE_TYPE_DEFAULT asks for an acknowledged write, so the receiver's sendResponse triggers
     * onCharacteristicWrite, which drives the fragment chain. API 33 and above pass the bytes
     * directly, while older versions set them on the characteristic first.
     */
    @SuppressLint("MissingPermission")
    private fun writeGattBytes(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(characteristic, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION")
            characteristic.value = bytes
            @Suppress("DEPRECATION")
            characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(characteristic)
        }
    }

    // Fallback a conexión clásica RFCOMM cuando BLE no está disponible o falla
    // Intenta bond + conexión directa con fallback a discovery por nombre
    @SuppressLint("MissingPermission")
    private fun attemptClassicFallback(
        targetName: String?,
        targetMac: String?,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        // Runs on a new thread because the later strategies block on socket connects.
        notifyStatus("Intentando canal alternativo...")
        Thread {
            // Reading bonded devices can throw without permission, which yields null and skips the
            // first strategy.
            val pairedDevices = try {
                bluetoothAdapter?.bondedDevices
            } catch (e: Exception) {
                null
            }

            try {
                // Estrategia 1: Buscar en dispositivos ya emparejados por nombre
                val bondedDevice = pairedDevices?.find { device ->
                    val name = device.name ?: ""
                    // Matches ignoring case when the names are equal or either contains the other.
                    // For example, target "Caja Norte" matches bonded "Caja". When targetName is
                    // null, "---" stands in for it on the containment check.
                    name.isNotEmpty() && (name.equals(targetName, true) ||
                            (targetName != null && targetName.contains(name, true)) ||
                            name.contains(targetName ?: "---", true))
                }

                if (bondedDevice != null) {
                    val mac = bondedDevice.address
                    // The first bonded match wins, even when a valid targetMac was given.
                    attemptDirectConnectionWithBondFallback(mac, targetName, voucherJson, onComplete)
                    return@Thread
                }

                // Estrategia 2: Si hay MAC válida, intentar bond directo
                if (!targetMac.isNullOrEmpty() && isValidMac(targetMac)) {
                    // Reached only when no bonded name matched. Without a valid address, discovery
                    // is the last option.
                    attemptDirectConnectionWithBondFallback(targetMac, targetName, voucherJson, onComplete)
                    return@Thread
                }

                // Estrategia 3: Último recurso — discovery clásica por nombre
                searchAndConnectClassic(targetName ?: "Cobrador", targetMac, voucherJson, onComplete)
            } catch (e: Exception) {
                // Catches only exceptions that escape the strategies. Each strategy reports its
                // own outcome through onComplete.
                Log.e(TAG, "Error en classic fallback: ${e.message}", e)
                mainHandler.post { onComplete(false, "No se pudo conectar con el cobrador") }
            }
        }.start()
    }

    // Descubrir por Classic BT discovery buscando por nombre o MAC (último recurso)
    @SuppressLint("MissingPermission")
    private fun searchAndConnectClassic(
        targetName: String,
        targetMac: String?,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        // Shared by the receiver and the 15 s timeout.
        val finished = AtomicBoolean(false)
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(discoveryContext: Context?, intent: Intent?) {
                // Matches by the same name rule as bonded devices, or by an address equal to
                // targetMac ignoring case. A name read that throws counts as no name.
                if (intent?.action == BluetoothDevice.ACTION_FOUND) {
                    val device: BluetoothDevice? = deviceFrom(intent)

                    if (device != null) {
                        val deviceName = try { device.name } catch (e: Exception) { null }
                        val deviceMac = device.address

                        val matches = (!deviceName.isNullOrEmpty() && (
                            deviceName.equals(targetName, true) ||
                                    targetName.contains(deviceName, true) ||
                                    deviceName.contains(targetName, true)
                            )) ||
                                (!targetMac.isNullOrEmpty() && deviceMac.equals(targetMac, true))

                        if (matches) {
                            // The receiver unregisters itself on the first match, and the flag in
                            // the next call stops any further match from acting.
                            try { context.unregisterReceiver(this) } catch (e: Exception) {}
                            searchAndConnectClassicOnDeviceDiscovered(
                                finished,
                                targetName, voucherJson, onComplete, device
                            )
                        }
                    }
                }
            }
        }

        // If registration or startDiscovery fails, the error is swallowed and only the timeout
        // reports. If the discovery receiver from startDiscovery is still registered, it also sees
        // these broadcasts and updates onDiscoveryCallback.
        try {
            val intentFilter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED)
            bluetoothAdapter?.startDiscovery()
        } catch (e: Exception) {}

        // After 15 s with no match, discovery is cancelled, the receiver removed and failure
        // reported on the main thread.
        mainHandler.postDelayed({
            if (!finished.get()) {
                try {
                    bluetoothAdapter?.cancelDiscovery()
                } catch (e: Exception) {}
                try {
                    context.unregisterReceiver(receiver)
                } catch (e: Exception) {}
                onComplete(false, "No se pudo conectar con el cobrador. Verifica que tenga la pantalla de cobro abierta.")
            }
        }, 15000)
    }

    @SuppressLint("MissingPermission")
    private fun searchAndConnectClassicOnDeviceDiscovered(
        finished: AtomicBoolean,
        targetName: String,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit,
        device: BluetoothDevice
    ) {
        // Acts only for the first match. Connecting runs on a new thread because this call comes
        // from the receiver on the main thread and the socket connect blocks.
        if (finished.compareAndSet(false, true)) {
            notifyStatus("Cobrador detectado. Conectando...")
            try { bluetoothAdapter?.cancelDiscovery() } catch (_: Exception) {}

            Thread {
                val mac = device.address
                attemptDirectConnectionWithBondFallback(mac, targetName, voucherJson, onComplete)
            }.start()
        }
    }

    // Método central de conexión con vínculo automático (bonding) y transferencia unificada
    @SuppressLint("MissingPermission")
    private fun attemptDirectConnectionWithBondFallback(
        macAddress: String,
        targetName: String?,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        // Ongoing discovery is cancelled before connecting, since it slows RFCOMM connections.
        if (bluetoothAdapter?.isDiscovering == true) bluetoothAdapter.cancelDiscovery()
        
        // getRemoteDevice throws IllegalArgumentException on a malformed address, which is
        // reported and ends the attempt.
        val device: BluetoothDevice? = try {
            bluetoothAdapter?.getRemoteDevice(macAddress)
        } catch (e: Exception) {
            mainHandler.post { onComplete(false, "Dirección Bluetooth inválida: $macAddress") }
            return
        }

        // Reached when the adapter is null.
        if (device == null) {
            mainHandler.post { onComplete(false, "Dispositivo no accesible ($macAddress)") }
            return
        }

        // 1. Intento de conexión directa por socket inseguro
        if (tryDirectSocketTransfer(device, voucherJson, onComplete)) return

        // 2. Si ya están emparejados, intentar por socket seguro
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            // A socket without authentication was already tried above. A bonded device gets one
            // secure attempt. An unbonded one goes on to bonding instead.
            if (trySecureSocketTransfer(device, voucherJson, onComplete)) return

            // Fallar si hay error definitivo
            mainHandler.post { 
                // Both socket kinds failed against a bonded device, so no bonding is attempted.
                onComplete(false, "No se pudo conectar con el cobrador. Verifica que tenga la pantalla de cobro abierta.") 
            }
            return
        }

        // 3. Vinculación (One-touch pairing)
        initiateOneTouchBonding(device, voucherJson, onComplete)
    }

    /**
     * Registers a bond-state receiver, starts a 30 s timeout and calls createBond. The first of
     * success, cancellation or timeout flips the shared flag and reports.
     */
    @SuppressLint("MissingPermission")
    private fun initiateOneTouchBonding(
        device: BluetoothDevice,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ) {
        // Shared by the receiver and the 30 s timeout.
        val finished = AtomicBoolean(false)
        val bondReceiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (intent?.action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                    val bondedDevice: BluetoothDevice? = deviceFrom(intent)
                    
                    if (bondedDevice?.address == device.address) {
                        // ERROR is the default when the extras are missing, and it matches no
                        // branch, so such broadcasts are ignored.
                        val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                        val prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR)

                        when (state) {
                            BluetoothDevice.BOND_BONDED -> {
                                // Once bonded, the receiver unregisters itself and moves the
                                // transfer to a new thread, since sockets block and onReceive runs
                                // on the main thread.
                                if (finished.compareAndSet(false, true)) {
                                    try { context.unregisterReceiver(this) } catch (e: Exception) {}
                                    notifyStatus("¡Vinculado con éxito! Transfiriendo pago...")
                                    
                                    // Waits 300 ms after bonding, then tries the socket without
                                    // authentication before the secure one. Failure is reported
                                    // only if both return false.
                                    Thread {
                                        // Esperar un breve tiempo de asentamiento de sockets después del bond
                                        try { Thread.sleep(300) } catch (_: Exception) {}
                                        if (!tryDirectSocketTransfer(device, voucherJson, onComplete)) {
                                            if (!trySecureSocketTransfer(device, voucherJson, onComplete)) {
                                                mainHandler.post { onComplete(false, "Error de transmisión tras la vinculación. Reintenta.") }
                                            }
                                        }
                                    }.start()
                                }
                            }
                            BluetoothDevice.BOND_BONDING -> {
                                notifyStatus("Acepta la vinculación en la ventana emergente...")
                            }
                            BluetoothDevice.BOND_NONE -> {
                                // Only a drop from BONDING to NONE counts as cancelled or
                                // rejected. Other NONE transitions are left for the timeout.
                                if (prevState == BluetoothDevice.BOND_BONDING) {
                                    if (finished.compareAndSet(false, true)) {
                                        try { context.unregisterReceiver(this) } catch (e: Exception) {}
                                        mainHandler.post { onComplete(false, "Vinculación cancelada") }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        try {
            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            ContextCompat.registerReceiver(context, bondReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        } catch (e: Exception) {}

        // Timeout global de seguridad
        mainHandler.postDelayed({
            // Fires after 30 s unless a bond result has already finished the attempt.
            if (finished.compareAndSet(false, true)) {
                try { context.unregisterReceiver(bondReceiver) } catch (e: Exception) {}
                onComplete(false, "Tiempo de vinculación agotado")
            }
        }, 30000)

        try {
            // A createBond failure is only logged. The timeout then reports it.
            device.createBond()
        } catch (e: Exception) {
            Log.e(TAG, "Error ejecutando createBond: ${e.message}")
        }
    }

    // Enviar el voucher por canal clásico RFCOMM usando socket inseguro por UUID o por canal 1
    @SuppressLint("MissingPermission")
    private fun tryDirectSocketTransfer(
        device: BluetoothDevice,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ): Boolean {
        // Estrategia 1: Socket inseguro estándar por UUID
        var socket: BluetoothSocket? = null
        // Returns true exactly when doSocketWriteAndRead posted an outcome to onComplete. False
        // means nothing was reported and the caller may try another way. The first attempt looks
        // up the channel by service UUID.
        try {
            socket = device.createInsecureRfcommSocketToServiceRecord(PLATA_SERVICE_UUID)
            socket.connect()
            return doSocketWriteAndRead(socket, voucherJson, onComplete)
        } catch (e: Exception) {
            Log.d(TAG, "createInsecureRfcommSocketToServiceRecord falló: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}
        }

        // Estrategia 2: Socket inseguro oculto por canal 1
        try {
            val createInsecureMethod = device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.java)
            // The second attempt calls a hidden method through reflection to connect to channel 1
            // directly. Reflection or connect failures close the socket and return false.
            socket = createInsecureMethod.invoke(device, 1) as BluetoothSocket
            socket.connect()
            return doSocketWriteAndRead(socket, voucherJson, onComplete)
        } catch (e: Exception) {
            Log.d(TAG, "createInsecureRfcommSocket canal 1 falló: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}
        }
        return false
    }

    @SuppressLint("MissingPermission")
    private fun trySecureSocketTransfer(
        device: BluetoothDevice,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ): Boolean {
        // Estrategia 1: Socket seguro estándar por UUID
        var socket: BluetoothSocket? = null
        // Same two-step order as tryDirectSocketTransfer, using the authenticated socket calls.
        // Returns true only when an outcome was posted.
        try {
            socket = device.createRfcommSocketToServiceRecord(PLATA_SERVICE_UUID)
            socket.connect()
            return doSocketWriteAndRead(socket, voucherJson, onComplete)
        } catch (e: Exception) {
            Log.d(TAG, "createRfcommSocketToServiceRecord falló: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}
        }

        // Estrategia 2: Socket seguro por canal 1
        try {
            val createMethod = device.javaClass.getMethod("createRfcommSocket", Int::class.java)
            socket = createMethod.invoke(device, 1) as BluetoothSocket
            socket.connect()
            return doSocketWriteAndRead(socket, voucherJson, onComplete)
        } catch (e: Exception) {
            Log.d(TAG, "createRfcommSocket canal 1 falló: ${e.message}")
            try { socket?.close() } catch (_: Exception) {}
        }
        return false
    }

    /**
     * Writes the payload as one line and blocks for one reply line. It returns true after posting
     * an outcome, including the empty-reply case reported as failure. It returns false only on an
     * exception, without calling onComplete.
     */
    private fun doSocketWriteAndRead(
        socket: BluetoothSocket,
        voucherJson: String,
        onComplete: (Boolean, String) -> Unit
    ): Boolean {
        try {
            notifyStatus("Conexión directa establecida. Transmitiendo pago...")
            // Autoflush sends the line at once. Without it, both sides would wait on each other.
            val writer = PrintWriter(OutputStreamWriter(socket.outputStream), true)
            val reader = BufferedReader(InputStreamReader(socket.inputStream))

            writer.println(voucherJson)
            // Returns null if the receiver closes without replying, which it does after an empty
            // line.
            val response = reader.readLine()
            Log.i(TAG, "Respuesta del cobrador: $response")

            mainHandler.post {
                // Only a non-empty reply counts as confirmation. It is then passed to onComplete
                // as the result text.
                if (!response.isNullOrEmpty()) {
                    onMessageReceived(voucherJson, false)
                    onComplete(true, response)
                } else {
                    onComplete(false, "El cobrador no confirmó la recepción del pago")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error transmitiendo por socket: ${e.message}")
            return false
        } finally {
            // The socket is closed on every path, after the outcome is posted or the exception
            // caught.
            try { socket.close() } catch (e: Exception) {}
        }
        return true
    }

    // ===============================================
    // DETECCIÓN DE MAC INVÁLIDA / FICTÍCIA
    // ===============================================

    // Rechaza direcciones vacías, la dirección enmascarada 02:00:00:00:00:00
    // y cualquier formato que no sea una MAC válida.
    fun isValidMac(mac: String?): Boolean {
        // Null, empty or whitespace-only input is rejected before the format check.
        if (mac.isNullOrBlank()) return false
        if (mac == "02:00:00:00:00:00") return false
        // Validar formato básico MAC XX:XX:XX:XX:XX:XX
        val macRegex = Regex("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")
        // Needs six hex pairs with ":" or "-" between them, in either case. "aa:bb:cc:dd:ee:ff"
        // and "AA-BB-CC-DD-EE-FF" pass, while "AABBCCDDEEFF" fails. Each separator is checked on
        // its own, so mixed separators also pass.
        return macRegex.matches(mac)
    }

    /**
     * Posting lets any thread report status. The callback is read when the post runs, so with no
     * callback set the text is dropped.
     */
    private fun notifyStatus(status: String) {
        mainHandler.post { onStatusCallback?.invoke(status) }
    }

    /**
     * Removes only the receiver registered by startDiscovery. It is safe to call repeatedly, since
     * the field is cleared afterwards.
     */
    fun unregisterReceivers() {
        discoveryReceiver?.let { receiver ->
            try { context.unregisterReceiver(receiver) } catch (e: Exception) {}
        }
        discoveryReceiver = null
    }
}
