/*
 * Robolectric tests of MainActivity's kiosk behaviour: pull-to-reload, key handling, the landscape
 * lock, and what pause and destroy shut down. The controller is lazy, so a test can write
 * preferences before the activity is first built; the first use of activity runs setup(). Touches
 * go to the WebView at x 10.
 */
package com.alrorix.kitchen

import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KioskTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity by lazy { controller.get() }
    private val webView by lazy { activity.findViewById<WebView>(R.id.webView) }

    private fun touch(action: Int, y: Float) {
        val now = SystemClock.uptimeMillis()
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, y, 0))
    }

    /**
     * One gesture: a down at y 10, then a move to each y given and no up, so every call begins a
     * new gesture with its own down.
     */
    private fun pull(vararg moves: Float) {
        touch(MotionEvent.ACTION_DOWN, 10f)
        moves.forEach { touch(MotionEvent.ACTION_MOVE, it) }
    }

    private fun key(code: Int) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun pullDownByHalfTheScreenReloadsOncePerGestureOnlyWhileOn() {
        val half = activity.resources.displayMetrics.heightPixels * 0.5f
        // From the down at 10, a move to half + 9 is a pull of half − 1 pixels, which does not
        // reload. The next gesture reaches half + 10, a pull of exactly half, and reloads once;
        // its further move to 2 × half adds nothing.
        pull(half, half + 9)
        assertEquals(0, shadowOf(webView).reloadInvocations)
        pull(half + 10, 2 * half)
        assertEquals(1, shadowOf(webView).reloadInvocations)

        // The switch is read at gesture time, so turning it off affects the live activity at once.
        AppPreferences(app).pullToReloadEnabled = false
        pull(half + 10, 2 * half)
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun backGoesBackInHistoryAndHomeAndAppSwitchAreConsumed() {
        // Back is consumed even with no history, so the activity stays. Once history exists, back
        // calls goBack exactly once.
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        shadowOf(webView).setCanGoBack(true)
        assertTrue(key(KeyEvent.KEYCODE_BACK))
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        assertTrue(key(KeyEvent.KEYCODE_HOME))
        assertTrue(key(KeyEvent.KEYCODE_APP_SWITCH))
    }

    @Test
    fun landscapeLockAppliesAtStartAndOnResume() {
        AppPreferences(app).lockLandscapeEnabled = true
        // The preference is written before the lazy activity is built, so the lock is already
        // applied at start.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        AppPreferences(app).lockLandscapeEnabled = false
        // Pausing and resuming rereads the setting; unlocked gives full-sensor orientation.
        controller.pause().resume()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun pauseStopsChecksAndRetryAndDestroyTearsDown() {
        // The retry click schedules a reload. Pausing must cancel it and the connection checks, so
        // 10 s later there has been no reload and no overlay despite the missing Wi-Fi.
        activity.findViewById<View>(R.id.retryButton).performClick()
        controller.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(0, shadowOf(webView).reloadInvocations)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connectionOverlay).visibility)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val receivers = shadowOf(app).registeredReceivers.size
        controller.stop().destroy()
        // Destroy unregisters exactly one receiver and every network callback, and destroys the
        // WebView.
        assertEquals(receivers - 1, shadowOf(app).registeredReceivers.size)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
