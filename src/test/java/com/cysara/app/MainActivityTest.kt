package com.cysara.app

import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsThePageAndRegistersTheBridge() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("file:///android_asset/index.html", shadowOf(webView).lastLoadedUrl)
        val bridge = shadowOf(webView).getJavascriptInterface("CryptoEngine") as CryptoEngineBridge
        val wallet = JSONObject(bridge.getWalletState())
        assertTrue(wallet.getString("address").matches(Regex("0x[0-9a-f]{40}")))
        assertEquals("380.50", wallet.getString("balanceCrypto"))
        assertEquals(4120, wallet.getInt("copRate"))
        assertEquals(3, wallet.getJSONArray("transactions").length())
    }
}
