/*
 * Launches the app once and checks the starting state that the other tests build on. That state is
 * the loaded page and JavaScript setting, a 40-hex-digit address, a 64-hex-digit private key kept
 * only in the plata_secure_vault preferences, a 380.50 balance, a rate of 4120 and three seed
 * transactions.
 */
package com.cysara.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageAndRegistersTheBridge() {
        val app = RunningApp()

        assertTrue(app.webView.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).lastLoadedUrl)
        val wallet = app.wallet()
        assertTrue(wallet.getString("address").matches(Regex("0x[0-9a-f]{40}")))
        // La llave privada queda en el almacén de la app y no llega a la página
        assertFalse(wallet.has("privateKey"))
        val vault = app.activity.getSharedPreferences("plata_secure_vault", Context.MODE_PRIVATE)
        // The key is read directly from the app's private preferences, because the wallet JSON
        // given to the page must not contain it.
        assertTrue(vault.getString("wallet_private_key", "")!!.matches(Regex("0x[0-9a-f]{64}")))
        assertEquals("380.50", wallet.getString("balanceCrypto"))
        // At this rate, 41200 COP is 10.00 of balance, the amount the payment tests expect.
        assertEquals(4120, wallet.getInt("copRate"))
        assertEquals(3, wallet.getJSONArray("transactions").length())
    }
}
