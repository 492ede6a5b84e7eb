/*
 * Tests MainActivity's start: the URL the WebView loads, its JavaScript and DOM storage settings,
 * the keep-screen-on window flag, and the progress bar that shows during the load and hides when
 * it finishes.
 */
package com.alrorix.kitchen

import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun startLoadsTheDefaultUrlFullScreenAndHidesProgressWhenFinished() {
        val activity = start()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)

        assertEquals("https://example.com", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(View.VISIBLE, progressBar.visibility)

        // Calling the client's onPageFinished directly, with no error before it, is enough to hide
        // the progress bar.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com")
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun startLoadsTheStoredUrl() {
        // Written before the activity is built, so onCreate loads it. It is stored as given, with
        // no normalizing.
        AppPreferences(RuntimeEnvironment.getApplication()).webUrl = "https://kitchen.test/orders"
        assertEquals("https://kitchen.test/orders", shadowOf(start().findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
