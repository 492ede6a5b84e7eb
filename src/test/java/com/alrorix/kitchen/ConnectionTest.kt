/*
 * Robolectric tests of MainActivity's connection overlay and status icons. They fake
 * ConnectivityManager's network capabilities and call the registered network callbacks by hand.
 * Robolectric's default active network is cellular without internet, so a fresh activity sees no
 * Wi-Fi. Timings are checked by idling the main looper for set periods. Preferences written in one
 * test persist across activities built later in that test.
 */
package com.alrorix.kitchen

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {

    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** Robolectric's active network starts as cellular without internet. */
    private fun network(wifi: Boolean, internet: Boolean) {
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (wifi) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Gives null while the overlay is hidden and the message text otherwise, so one assertion
     * checks both visibility and wording.
     */
    private fun overlayMessage(activity: MainActivity): String? =
        if (activity.findViewById<View>(R.id.connectionOverlay).visibility != View.VISIBLE) null
        else activity.findViewById<TextView>(R.id.connectionMessage).text.toString()

    @Test
    fun lostWifiShowsAfterTheGracePeriodBlocksTouchesAndClearsWhenNetworkReturns() {
        val activity = start()
        // No overlay appears at 4000 ms but one does by 6000 ms, so the grace period before
        // showing lost Wi-Fi ends somewhere between the two.
        idle(4000)
        assertEquals(null, overlayMessage(activity))
        idle(2000)
        assertEquals(activity.getString(R.string.msg_wifi_disconnected), overlayMessage(activity))
        val now = SystemClock.uptimeMillis()
        // dispatchTouchEvent returning true means the touch overlay consumes the down event, so
        // touches do not reach the page.
        assertTrue(activity.findViewById<View>(R.id.touchOverlay)
            .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0)))

        // Once the network has Wi-Fi and internet and onAvailable is called, the overlay is gone
        // within 2000 ms.
        network(wifi = true, internet = true)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        idle(2000)
        assertEquals(null, overlayMessage(activity))
    }

    @Test
    fun aLossAfterAConnectionShowsAtOnceAndEachSwitchTurnsItsCheckOff() {
        network(wifi = true, internet = true)
        val activity = start()
        idle(1000)
        network(wifi = true, internet = false)
        // After a working connection, a loss shows within 1000 ms instead of waiting out the grace
        // period. Wi-Fi is still present, so the message is the internet one.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        idle(1000)
        assertEquals(activity.getString(R.string.msg_internet_disconnected), overlayMessage(activity))

        // With the internet check off, the Wi-Fi-only network shows nothing even after 6000 ms.
        // Then, with Wi-Fi gone as well, turning the Wi-Fi check off leaves no overlay either.
        AppPreferences(app).checkInternetEnabled = false
        assertEquals(null, overlayMessage(start().also { idle(6000) }))
        network(wifi = false, internet = false)
        AppPreferences(app).checkWifiEnabled = false
        assertEquals(null, overlayMessage(start().also { idle(6000) }))
    }

    @Test
    fun statusIconsShowBatteryPercentAndWifiState() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57)
        val activity = start()
        val battery = activity.findViewById<TextView>(R.id.statusBatteryPercent)
        val wifiIcon = activity.findViewById<ImageView>(R.id.statusWifiIcon)
        // The capacity property set to 57 appears as "57%" at start.
        assertEquals("57%", battery.text.toString())
        assertEquals(R.drawable.ic_wifi_off_status, shadowOf(wifiIcon.drawable).createdFromResId)

        // Level 45 on scale 50 gives 45 × 100 / 50 = 90, shown as "90%", so the broadcast's level
        // and scale are used, not the capacity property.
        activity.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50))
        idle(0)
        assertEquals("90%", battery.text.toString())

        // Wi-Fi without internet still switches the icon to connected, so the icon follows the
        // Wi-Fi transport alone.
        network(wifi = true, internet = false)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        idle(0)
        assertEquals(R.drawable.ic_wifi_status, shadowOf(wifiIcon.drawable).createdFromResId)
    }
}
