/*
 * Robolectric tests of the admin path in MainActivity: the hidden seven-tap gesture, the PIN
 * dialog, the settings dialog's save, close, clear-cache and exit buttons, and normalizeUrl. Each
 * test builds a fresh MainActivity through setup(), so it is created, started and resumed before
 * the test body runs. Dialogs are found by their fragment tags "pin_entry" and "settings". Every
 * tap or click is followed by idling the main looper, so posted fragment transactions and handler
 * work finish before the assertions.
 */
package com.alrorix.kitchen

import android.content.pm.ActivityInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdminTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val prefs = AppPreferences(activity)

    /**
     * Sends a down and an up at the same point and time, which makes one tap. The defaults hit the
     * WebView at (100, 100), and idling afterwards lets a seventh tap's dialog commit.
     */
    private fun tap(target: View = webView, x: Float = 100f, y: Float = 100f) {
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            target.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns null when no fragment with that tag is attached, which is how the tests check that a
     * dialog has closed.
     */
    private fun dialog(tag: String) = activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    private fun click(dialog: DialogFragment?, id: Int) {
        dialog!!.requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Seven taps open the PIN dialog, and the default matches the stored default PIN. The result
     * is the settings dialog's root view; a test that has already saved a new PIN passes that PIN
     * instead.
     */
    private fun openSettings(pin: String = "1234"): View {
        repeat(7) { tap() }
        dialog("pin_entry")!!.requireView().findViewById<EditText>(R.id.editPin).setText(pin)
        click(dialog("pin_entry"), R.id.btnPinOk)
        return dialog("settings")!!.requireView()
    }

    @Test
    fun sevenQuickTapsOpenPinEntryOnceEachAlsoThroughTheConnectionOverlay() {
        repeat(6) { tap() }
        assertNull(dialog("pin_entry"))
        tap()
        assertNotNull(dialog("pin_entry"))
        click(dialog("pin_entry"), R.id.btnPinClose)
        assertNull(dialog("pin_entry"))

        // Without Wi-Fi the connection overlay covers the page once the grace period is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // The taps now go to the root content view instead of the WebView, because the overlay
        // covers the page; the seven-tap gesture must still open the dialog through it.
        val content = activity.findViewById<View>(android.R.id.content)
        repeat(6) { tap(content) }
        assertNull(dialog("pin_entry"))
        tap(content)
        assertNotNull(dialog("pin_entry"))
    }

    @Test
    fun tapsTooFarOrTooSlowStartOver() {
        repeat(6) { tap() }
        // This tap lands far from the first six, so the count restarts at one, and the next five
        // bring it to six. The test then expects the 600 ms pause before the last tap to break the
        // run as well, so no dialog opens.
        tap(x = 300f, y = 300f)
        repeat(5) { tap(x = 300f, y = 300f) }
        Thread.sleep(600)
        tap(x = 300f, y = 300f)
        assertNull(dialog("pin_entry"))
    }

    @Test
    fun wrongPinIsRefusedAndTheStoredPinOpensSettings() {
        repeat(7) { tap() }
        val pin = dialog("pin_entry")!!.requireView().findViewById<EditText>(R.id.editPin)
        pin.setText("0000")
        click(dialog("pin_entry"), R.id.btnPinOk)
        assertEquals(activity.getString(R.string.pin_incorrect), ShadowToast.getTextOfLatestToast())
        // A wrong PIN leaves the PIN dialog open and the settings closed, and the same field is
        // then reused for the correct PIN.
        assertNotNull(dialog("pin_entry"))
        assertNull(dialog("settings"))

        pin.setText("1234")
        click(dialog("pin_entry"), R.id.btnPinOk)
        assertNull(dialog("pin_entry"))
        assertNotNull(dialog("settings"))
    }

    @Test
    fun saveRefusesAShortPinElseStoresAndAppliesTheSettings() {
        val settings = openSettings()
        assertEquals("1234", settings.findViewById<EditText>(R.id.editSettingsPin).text.toString())
        // The surrounding spaces and the missing scheme make the URL pass through normalizeUrl
        // when saving.
        settings.findViewById<EditText>(R.id.editWebUrl).setText(" kitchen.test/board ")
        settings.findViewById<EditText>(R.id.editSettingsPin).setText("123")
        click(dialog("settings"), R.id.btnSave)
        // A three-digit PIN makes save show this toast and store nothing, which is why the URL is
        // still the default.
        assertEquals(activity.getString(R.string.settings_pin_must_4), ShadowToast.getTextOfLatestToast())
        assertEquals("https://example.com", prefs.webUrl)

        settings.findViewById<EditText>(R.id.editSettingsPin).setText("4321")
        settings.findViewById<SwitchCompat>(R.id.switchShowStatusIcons).isChecked = false
        settings.findViewById<SwitchCompat>(R.id.switchLockLandscape).isChecked = true
        click(dialog("settings"), R.id.btnSave)
        assertNull(dialog("settings"))
        assertEquals("https://kitchen.test/board", prefs.webUrl)
        assertEquals("4321", prefs.settingsPin)
        // Saving also applies the settings to the running activity: the status bar is hidden, the
        // orientation is locked and the new URL is loaded, all without a restart.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.statusBarLayout).visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals("https://kitchen.test/board", shadowOf(webView).lastLoadedUrl)

        // Close discards the edit, so the saved URL stays in place.
        openSettings("4321").findViewById<EditText>(R.id.editWebUrl).setText("other.test")
        click(dialog("settings"), R.id.btnClose)
        assertEquals("https://kitchen.test/board", prefs.webUrl)
    }

    @Test
    fun clearCacheClearsTheWebViewAndCookiesAndReloads() {
        CookieManager.getInstance().setCookie("https://example.com", "session=1")
        // onPageFinished hides the progress bar first, so finding it visible after the click shows
        // that clearing the cache started a new load.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://example.com")
        openSettings()
        click(dialog("settings"), R.id.btnClearCache)
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertTrue(shadowOf(webView).wasClearFormDataCalled())
        assertTrue(shadowOf(webView).wasClearHistoryCalled())
        assertNull(CookieManager.getInstance().getCookie("https://example.com"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(activity.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exitMovesTheTaskToTheBack() {
        openSettings()
        click(dialog("settings"), R.id.btnExitApp)
        // Exit sends the task to the back and does not finish the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun normalizeUrlTrimsDefaultsAndAddsHttps() {
        val prefs = AppPreferences(RuntimeEnvironment.getApplication())
        // The three cases are blank input giving the default, a missing scheme getting https, and
        // an existing scheme kept unchanged.
        assertEquals("https://example.com", prefs.normalizeUrl("   "))
        assertEquals("https://kitchen.test", prefs.normalizeUrl(" kitchen.test "))
        assertEquals("http://kitchen.test", prefs.normalizeUrl("http://kitchen.test"))
    }
}
