/*
 * Backs a WebView wallet screen as its JavaScript interface. It keeps a simulated USDT balance, a
 * COP exchange rate and a JSON transaction history in one private SharedPreferences file, and lets
 * page scripts read and change them. The first construction seeds wallet strings, balance, rate
 * and sample history; every later call reads and rewrites those same preference keys. Bluetooth
 * work goes to a BluetoothPaymentManager that only initBluetooth creates, and its messages come
 * back through handleBluetoothTransactionMessage to move the balance and add history. Results
 * reach the page either as JSON strings returned from exposed methods or as window callbacks
 * injected with evaluateJavascript.
 */
package com.cysara.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Vibrator
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Toast
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * context supplies preferences, system services and activity launching; webView is the only target
 * for callbacks pushed back to page scripts.
 */
class CryptoEngineBridge(private val context: Context, private val webView: WebView) {

    /**
     * All state lives under the keys wallet_address, wallet_private_key, usdt_balance, cop_rate,
     * network, rpc_url, tx_history and received_tokens. The getFloat defaults used throughout
     * (380.50, 4120.0) mirror the values seeded in init.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("plata_secure_vault", Context.MODE_PRIVATE)
    
    /**
     * Stays null until initBluetooth runs. Every Bluetooth entry point uses safe calls, so before
     * then they return false or empty values, or do nothing.
     */
    var bluetoothManager: BluetoothPaymentManager? = null

    /**
     * Set by the host. requestBluetoothPermissions only invokes it, so while it is unset a
     * permission request from the page has no effect.
     */
    var onRequestPermissions: (() -> Unit)? = null

    init {
        // Seeding runs only when wallet_address is absent, so later constructions never overwrite
        // an existing balance or history.
        if (!prefs.contains("wallet_address")) {
            val address = generateRandomEvmAddress()
            val privateKey = generateRandomPrivateKey()
            val editor = prefs.edit()
            editor.putString("wallet_address", address)
            editor.putString("wallet_private_key", privateKey)
            editor.putFloat("usdt_balance", 380.50f) // Initial USDT baseline
            editor.putFloat("cop_rate", 4120.0f)    // rate set to 4,120 COP/USDT
            editor.putString("network", "Polygon PoS")
            editor.putString("rpc_url", "https://polygon-rpc.com")
            // apply updates the in-memory preferences at once and writes to disk later, so
            // initDefaultTransactions and any immediate reads already see the seeded values.
            editor.apply()

            initDefaultTransactions()
        }
    }

    /**
     * Must run before the Bluetooth methods can do anything. Each call replaces the manager and
     * rewires both callbacks. Status text is wrapped with JSONObject.quote so it arrives as a JS
     * string literal, while devicesJson is spliced in as a raw expression.
     */
    fun initBluetooth() {
        bluetoothManager = BluetoothPaymentManager(context) { message, isIncoming ->
            handleBluetoothTransactionMessage(message, isIncoming)
        }
        bluetoothManager?.onStatusCallback = { status ->
            sendJsToWebview("window.onBluetoothStatus && window.onBluetoothStatus(${JSONObject.quote(status)});")
        }
        bluetoothManager?.onDiscoveryCallback = { devicesJson ->
            sendJsToWebview("window.onBluetoothDevices && window.onBluetoothDevices($devicesJson);")
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, but evaluateJavascript must
     * run on the UI thread, so the call is posted to the view. Callers use the "window.f &&
     * window.f(...)" form so a page without that handler skips the call instead of throwing.
     */
    private fun sendJsToWebview(jsCode: String) {
        webView.post {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    /**
     * Applies a payment message from the Bluetooth layer. It converts amountCOP to USDT at the
     * stored rate, updates the balance, prepends a history entry, vibrates and notifies the page.
     * If parsing or storage throws, the stack trace is printed and the message leaves no state
     * change.
     */
    private fun handleBluetoothTransactionMessage(payloadJson: String, isIncoming: Boolean) {
        try {
            val json = JSONObject(payloadJson)
            val amountCOP = json.optDouble("amountCOP", 0.0)
            val senderName = json.optString("senderName", "Cliente Cercano")
            val targetName = json.optString("targetName", "Cobrador")
            val concept = json.optString("concept", "Pago directo")
            // The fallback id uses the last six digits of the current millis; for example, a value
            // ending in ...123456789 yields "PAG-456789".
            val voucherId = json.optString("voucherId", "PAG-${System.currentTimeMillis().toString().takeLast(6)}")

            val currentUsdt = prefs.getFloat("usdt_balance", 380.50f)
            val rate = prefs.getFloat("cop_rate", 4120.0f)
            // Example: 41,200 COP at 4,120 COP/USDT gives 10.0 USDT.
            val amountCrypto = (amountCOP / rate).toFloat()

            if (isIncoming) {
                // Se acredita solo un monto positivo, con un token que no se haya cobrado antes
                val token = json.optString("token", "")
                val receivedTokens = prefs.getStringSet("received_tokens", emptySet()) ?: emptySet()
                // The negated comparison also rejects NaN, because NaN > 0 is false. Once a token
                // is accepted it stays in the set, so a repeated message carrying the same token
                // is ignored.
                if (!(amountCOP > 0) || token.isBlank() || token in receivedTokens) return
                val newUsdt = currentUsdt + amountCrypto
                // receivedTokens + token builds a new set rather than mutating the instance
                // returned by getStringSet, which SharedPreferences callers must not modify.
                prefs.edit().putFloat("usdt_balance", newUsdt).putStringSet("received_tokens", receivedTokens + token).apply()
                
                val title = "Pago recibido"
                // A custom concept replaces the "De sender" line; blank or default concepts fall
                // back to the sender name.
                val subtitle = if (concept.isNotBlank() && concept != "Pago directo") concept else "De $senderName"
                val amountCryptoStr = "%.2f USDT".format(amountCrypto)
                // toLong truncates fractional pesos, e.g. 1234.9 is stored as 1234.
                recordTransaction(title, subtitle, amountCOP.toLong(), amountCryptoStr, true, voucherId)

                vibrate(80)
                sendJsToWebview("window.onPaymentReceived && window.onPaymentReceived($amountCOP, ${JSONObject.quote(senderName)}, ${JSONObject.quote(voucherId)}, ${JSONObject.quote(concept)});")
            } else {
                // Outgoing amounts are subtracted exactly as the message states; the
                // insufficient-funds check sits earlier, in sendPayment.
                val newUsdt = currentUsdt - amountCrypto
                prefs.edit().putFloat("usdt_balance", newUsdt).apply()
                
                val title = "Pago realizado"
                val subtitle = if (concept.isNotBlank() && concept != "Pago directo") concept else "A $targetName"
                val amountCryptoStr = "%.2f USDT".format(amountCrypto)
                recordTransaction(title, subtitle, amountCOP.toLong(), amountCryptoStr, false, voucherId)

                vibrate(50)
                sendJsToWebview("window.onPaymentSent && window.onPaymentSent($amountCOP, ${JSONObject.quote(targetName)}, ${JSONObject.quote(voucherId)}, ${JSONObject.quote(concept)});")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Prepends one entry to tx_history, so index 0 is always the newest: [A, B] becomes [new, A,
     * B]. The date is the fixed label "Justo ahora". txHash is stored under cryptoTxHash, which
     * for payments holds the voucher id. The id comes from the current millis, so two entries
     * written in the same millisecond share an id.
     */
    private fun recordTransaction(
        title: String,
        subtitle: String,
        amountCOP: Long,
        amountCrypto: String,
        isIncoming: Boolean,
        txHash: String
    ) {
        val historyStr = prefs.getString("tx_history", "[]") ?: "[]"
        val historyArr = JSONArray(historyStr)
        
        val newTx = JSONObject().apply {
            put("id", "tx_${System.currentTimeMillis()}")
            put("title", title)
            put("subtitle", subtitle)
            put("amountCOP", amountCOP)
            put("amountCrypto", amountCrypto)
            put("isIncoming", isIncoming)
            put("date", "Justo ahora")
            put("status", "Completada")
            put("cryptoTxHash", txHash)
        }

        // JSONArray has no insert-at-front, so a fresh array receives the new entry first and then
        // every old one in order.
        val updatedArr = JSONArray()
        updatedArr.put(newTx)
        for (i in 0 until historyArr.length()) {
            updatedArr.put(historyArr[i])
        }

        prefs.edit().putString("tx_history", updatedArr.toString()).apply()
    }

    /**
     * Produces "0x" plus 40 hex digits, each drawn independently with nextInt(16). It does not
     * derive the address from the private key; the two are separate random strings.
     */
    private fun generateRandomEvmAddress(): String {
        val random = SecureRandom()
        val sb = StringBuilder("0x")
        val chars = "0123456789abcdef"
        for (i in 0 until 40) {
            sb.append(chars[random.nextInt(chars.length)])
        }
        return sb.toString()
    }

    /**
     * Same scheme as the address, but with 64 hex digits, the length of a 32-byte value.
     */
    private fun generateRandomPrivateKey(): String {
        val random = SecureRandom()
        val sb = StringBuilder("0x")
        val chars = "0123456789abcdef"
        for (i in 0 until 64) {
            sb.append(chars[random.nextInt(chars.length)])
        }
        return sb.toString()
    }

    /**
     * Overwrites tx_history with three fixed sample entries and is called only from first-run
     * seeding. Their USDT figures follow the seed rate, e.g. 4,120 COP shows as "1.00 USDT".
     */
    private fun initDefaultTransactions() {
        val initialArray = JSONArray()
        
        val tx1 = JSONObject().apply {
            put("id", "tx_001")
            put("title", "Transferencia recibida")
            put("subtitle", "De Cliente Demo")
            put("amountCOP", 450000)
            put("amountCrypto", "109.22 USDT")
            put("isIncoming", true)
            put("date", "Hoy, 2:45 PM")
            put("status", "Completada")
            put("cryptoTxHash", "PAG-184920")
        }
        
        val tx2 = JSONObject().apply {
            put("id", "tx_002")
            put("title", "Pago en Restaurante")
            put("subtitle", "Juan Valdez Café")
            put("amountCOP", 28500)
            put("amountCrypto", "6.91 USDT")
            put("isIncoming", false)
            put("date", "Ayer, 9:15 AM")
            put("status", "Completada")
            put("cryptoTxHash", "PAG-749102")
        }

        val tx3 = JSONObject().apply {
            put("id", "tx_003")
            put("title", "Rendimientos diarios")
            put("subtitle", "Bolsillo Creciente (11.5% E.A.)")
            put("amountCOP", 4120)
            put("amountCrypto", "1.00 USDT")
            put("isIncoming", true)
            put("date", "28 Sep, 12:00 AM")
            put("status", "Completada")
            put("cryptoTxHash", "PAG-662910")
        }

        initialArray.put(tx1)
        initialArray.put(tx2)
        initialArray.put(tx3)

        prefs.edit().putString("tx_history", initialArray.toString()).apply()
    }

    @JavascriptInterface
    fun getWalletState(): String {
        val usdtBalance = prefs.getFloat("usdt_balance", 380.50f)
        val copRate = prefs.getFloat("cop_rate", 4120.0f)
        val address = prefs.getString("wallet_address", "0x0000000000000000000000000000000000000000") ?: ""
        val network = prefs.getString("network", "Polygon PoS") ?: "Polygon PoS"
        val rpcUrl = prefs.getString("rpc_url", "https://polygon-rpc.com") ?: ""
        val historyStr = prefs.getString("tx_history", "[]") ?: "[]"

        // Example: 380.50 × 4120 = 1,567,660 COP. toLong truncates any fraction toward zero.
        val balanceCOP = (usdtBalance * copRate).toLong()

        val json = JSONObject().apply {
            put("balanceCOP", balanceCOP)
            put("balanceCrypto", "%.2f".format(usdtBalance))
            put("cryptoSymbol", "USDT")
            // The rate is sent as an integer, so a stored 4120.7 would appear as 4120.
            put("copRate", copRate.toInt())
            put("address", address)
            put("network", network)
            put("rpcUrl", rpcUrl)
            // The history is parsed back into a JSONArray so the page receives a nested array
            // rather than a quoted string.
            put("transactions", JSONArray(historyStr))
            
            val btAdapter = bluetoothManager?.getBluetoothAdapter()
            put("bluetoothAvailable", btAdapter != null)
            put("hasBluetoothPermissions", bluetoothManager?.hasPermissions() ?: false)
            // Without a manager the device name falls back to Build.MODEL.
            put("deviceName", bluetoothManager?.getDeviceName() ?: Build.MODEL ?: "Dispositivo Móvil")
            put("deviceAddress", bluetoothManager?.getDeviceAddress() ?: "")
            put("isServerRunning", bluetoothManager?.isServerRunning ?: false)
        }
        return json.toString()
    }

    @JavascriptInterface
    fun getBluetoothInfo(): String {
        val btAdapter = bluetoothManager?.getBluetoothAdapter()
        val json = JSONObject().apply {
            put("deviceName", bluetoothManager?.getDeviceName() ?: Build.MODEL ?: "Dispositivo Móvil")
            put("deviceAddress", bluetoothManager?.getDeviceAddress() ?: "")
            put("isBluetoothEnabled", btAdapter?.isEnabled ?: false)
            put("hasPermissions", bluetoothManager?.hasPermissions() ?: false)
            put("isServerRunning", bluetoothManager?.isServerRunning ?: false)
        }
        return json.toString()
    }

    @JavascriptInterface
    fun requestBluetoothPermissions() {
        onRequestPermissions?.invoke()
    }

    @JavascriptInterface
    fun startBluetoothServer(): Boolean {
        vibrate(25)
        // Returns false when initBluetooth has not run.
        return bluetoothManager?.startServer() ?: false
    }

    @JavascriptInterface
    fun startPaymentServer(amountCOP: Double, concept: String): Boolean {
        vibrate(25)
        return bluetoothManager?.startServer() ?: false
    }

    @JavascriptInterface
    fun stopPaymentServer() {
        bluetoothManager?.stopServer()
    }

    @JavascriptInterface
    fun stopBluetoothServer() {
        bluetoothManager?.stopServer()
    }

    @JavascriptInterface
    fun requestDiscoverable() {
        bluetoothManager?.requestDiscoverable(300)
    }

    @JavascriptInterface
    fun saveBluetoothMac(mac: String) {
        bluetoothManager?.saveCustomMac(mac)
    }

    @JavascriptInterface
    fun getBondedDevices(): String {
        val jsonArray = JSONArray()
        try {
            val adapter = bluetoothManager?.getBluetoothAdapter()
            if (adapter != null) {
                val bonded = adapter.bondedDevices
                if (bonded != null) {
                    for (device in bonded) {
                        val obj = JSONObject().apply {
                            put("name", device.name ?: "Dispositivo")
                            put("mac", device.address)
                        }
                        jsonArray.put(obj)
                    }
                }
            }
        } catch (e: Exception) {
            // Return whatever devices were collected so far
        }
        return jsonArray.toString()
    }

    @JavascriptInterface
    fun scanBluetoothDevices(): Boolean {
        vibrate(25)
        return bluetoothManager?.startDiscovery() ?: false
    }

    @JavascriptInterface
    fun sendPayment(qrPayloadJson: String): String {
        vibrate(35)
        return try {
            val json = JSONObject(qrPayloadJson)
            val amountCOP = json.optDouble("amount", 0.0)
            val targetMac = json.optString("mac", "")
            val targetName = json.optString("name", "Cobrador")
            val concept = json.optString("concept", "Pago directo")
            val voucherId = json.optString("code", "PAG-${System.currentTimeMillis().toString().takeLast(6)}")

            val currentUsdt = prefs.getFloat("usdt_balance", 380.50f)
            val rate = prefs.getFloat("cop_rate", 4120.0f)
            val amountCrypto = (amountCOP / rate).toFloat()

            // Example: with 10 USDT, a 45,000 COP payment needs about 10.92 USDT and is refused
            // before anything is sent.
            if (amountCrypto > currentUsdt) {
                val errorJson = JSONObject().apply {
                    put("success", false)
                    put("error", "Saldo insuficiente en tu cuenta.")
                }
                return errorJson.toString()
            }

            val voucherPayload = JSONObject().apply {
                put("type", "PAYMENT_TRANSFER")
                put("voucherId", voucherId)
                put("amountCOP", amountCOP)
                put("targetName", targetName)
                put("senderName", bluetoothManager?.getDeviceName() ?: "Pagador")
                put("concept", concept)
                put("timestamp", System.currentTimeMillis())
                // A fresh UUID per voucher gives handleBluetoothTransactionMessage a non-blank,
                // unseen token when it processes an incoming message.
                put("token", UUID.randomUUID().toString())
            }

            bluetoothManager?.connectAndSendPayment(targetMac, targetName, voucherPayload.toString()) { success, targetNameOrErr ->
                if (!success) {
                    sendJsToWebview("window.onPaymentError && window.onPaymentError(${JSONObject.quote(targetNameOrErr)});")
                }
            }
            
            val connectResult = JSONObject().apply {
                put("success", true)
                put("message", "Conectando con $targetName...")
            }
            connectResult.toString()
        } catch (e: Exception) {
            val errorJson = JSONObject().apply {
                put("success", false)
                put("error", "Datos de pago inválidos: ${e.localizedMessage}")
            }
            errorJson.toString()
        }
    }

    @JavascriptInterface
    fun sendBluetoothPayment(macAddress: String, amountCOP: Double, note: String): String {
        // Builds the QR-style payload without a "code" key, so sendPayment generates the voucher
        // id. The target name becomes "Dispositivo " followed by the MAC.
        val qrPayload = JSONObject().apply {
            put("mac", macAddress)
            put("amount", amountCOP)
            put("concept", note)
            put("name", "Dispositivo $macAddress")
        }
        return sendPayment(qrPayload.toString())
    }

    @JavascriptInterface
    fun sendMoney(recipientPhoneOrKey: String, amountCOP: Double): String {
        vibrate(40)
        val currentUsdt = prefs.getFloat("usdt_balance", 380.50f)
        val rate = prefs.getFloat("cop_rate", 4120.0f)
        val amountCrypto = (amountCOP / rate).toFloat()

        if (amountCrypto > currentUsdt) {
            val errorJson = JSONObject().apply {
                put("success", false)
                put("error", "Fondos insuficientes en tu cuenta.")
            }
            return errorJson.toString()
        }

        val newUsdt = currentUsdt - amountCrypto
        prefs.edit().putFloat("usdt_balance", newUsdt).apply()

        val subtitle = "A $recipientPhoneOrKey"
        recordTransaction("Transferencia enviada", subtitle, amountCOP.toLong(), "%.2f USDT".format(amountCrypto), false, "PAG-${System.currentTimeMillis().toString().takeLast(6)}")

        val result = JSONObject().apply {
            put("success", true)
            put("message", "Transferencia enviada exitosamente")
            put("newBalanceCOP", (newUsdt * rate).toLong())
        }
        return result.toString()
    }

    @JavascriptInterface
    fun reloadBalanceCOP(amountCOP: Double): String {
        vibrate(30)
        val currentUsdt = prefs.getFloat("usdt_balance", 380.50f)
        val rate = prefs.getFloat("cop_rate", 4120.0f)
        val added = (amountCOP / rate).toFloat()
        val newUsdt = currentUsdt + added
        
        prefs.edit().putFloat("usdt_balance", newUsdt).apply()

        recordTransaction("Recarga de saldo", "Abono a tu cuenta", amountCOP.toLong(), "%.2f USDT".format(added), true, "PAG-${System.currentTimeMillis().toString().takeLast(6)}")

        val result = JSONObject().apply {
            put("success", true)
            put("newBalanceCOP", (newUsdt * rate).toLong())
        }
        return result.toString()
    }

    @JavascriptInterface
    fun copyToClipboard(text: String, label: String) {
        vibrate(25)
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(context, "$label copiado al portapapeles", Toast.LENGTH_SHORT).show()
    }

    @JavascriptInterface
    fun shareText(text: String, title: String) {
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, text)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, title)
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when context is not an Activity.
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(shareIntent)
    }

    @JavascriptInterface
    fun vibrate(milliseconds: Long) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? android.os.VibratorManager
                val vibrator = vibratorManager?.defaultVibrator
                vibrator?.vibrate(android.os.VibrationEffect.createOneShot(milliseconds, android.os.VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.vibrate(milliseconds)
            }
        } catch (e: Exception) {}
    }
}
