/*
 * Tests how MainActivity handles a failed page load: the error screen, the automatic reload, the
 * retry delays, and a reload when the network returns. Loads are faked by calling the WebView
 * client's callbacks directly in the order a WebView reports a failed page. Time is advanced on
 * the paused main looper, and reloads are counted.
 */
package com.alrorix.kitchen

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoadErrorTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val errorLayout = activity.findViewById<View>(R.id.errorLayout)

    /**
     * A minimal request; only isForMainFrame decides whether KitchenWebViewClient reports the
     * error.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("https://example.com")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // A WebView reports a failed page as started, failed and then finished.
    private fun failLoad(mainFrame: Boolean) = shadowOf(webView).webViewClient.run {
        onPageStarted(webView, "https://example.com", null)
        onReceivedError(webView, request(mainFrame), null)
        onPageFinished(webView, "https://example.com")
    }

    /**
     * reloadInvocations counts all reloads since start, so this returns the running total, not the
     * reloads in this interval.
     */
    private fun reloadsAfter(millis: Long): Int {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        return shadowOf(webView).reloadInvocations
    }

    @Test
    fun mainFrameErrorShowsErrorScreenAndReloadsOnceAfterThreeSeconds() {
        // A sub-resource error is ignored, so the error screen stays hidden.
        failLoad(mainFrame = false)
        assertEquals(View.GONE, errorLayout.visibility)

        failLoad(mainFrame = true)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(activity.getString(R.string.error_loading), activity.findViewById<TextView>(R.id.errorMessage).text)
        // The automatic reload fires at exactly 3000 ms: none at 2999 ms, one after one more
        // millisecond.
        assertEquals(0, reloadsAfter(2999))
        assertEquals(1, reloadsAfter(1))

        // A second failure shows the error screen again, but there is no second automatic reload
        // even after 30 s.
        failLoad(mainFrame = true)
        assertEquals(View.VISIBLE, errorLayout.visibility)
        assertEquals(1, reloadsAfter(30000))
    }

    @Test
    fun retryWaitsTwoSecondsPerTryAndEightPastFiveTries() {
        failLoad(mainFrame = true)
        reloadsAfter(3000)
        val retry = activity.findViewById<View>(R.id.retryButton)
        assertEquals(View.VISIBLE, errorLayout.visibility)

        // Retry hides the error screen at once, and the first try reloads at 2000 ms.
        retry.performClick()
        assertEquals(View.GONE, errorLayout.visibility)
        assertEquals(1, reloadsAfter(1999))
        assertEquals(2, reloadsAfter(1))

        // After six tries in all, the reload comes at 8000 ms. Only one reload arrives, so each
        // click replaces the pending reload instead of adding one.
        repeat(5) { retry.performClick() }
        assertEquals(2, reloadsAfter(7999))
        assertEquals(3, reloadsAfter(1))
    }

    @Test
    fun returningNetworkReloadsWhileErrorScreenShows() {
        failLoad(mainFrame = true)
        val connectivity = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A network returning while the error screen shows hides it and starts a load, so the
        // progress bar is visible.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, errorLayout.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
    }
}
