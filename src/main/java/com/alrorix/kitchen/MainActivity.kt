/*
 * Runs a full-screen kiosk page: a WebView loads the URL stored in AppPreferences, keeps the
 * screen on, and shows a small status bar with battery percent and a Wi-Fi icon. Connectivity
 * reaches checkConnectionAndShowDialogs from two sources: network callbacks and a two-second
 * polling loop on the main-thread handler. That check shows or hides a blocking connection
 * overlay. WebView client callbacks switch between the progress bar and the error panel and
 * schedule reloads. Touches drive pull-to-reload and a hidden seven-tap gesture that opens a PIN
 * dialog, then the settings dialog, whose save reapplies preferences and reloads the page.
 */
package com.alrorix.kitchen

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

/**
 * The activity listens to both dialog fragments. It is also registered as ComponentCallbacks2 on
 * the application context in onCreate and removed again in onDestroy.
 */
class MainActivity : AppCompatActivity(),
    PinEntryDialogFragment.Listener,
    SettingsDialogFragment.Listener,
    ComponentCallbacks2 {

    private val prefs by lazy { AppPreferences(this) }
    /**
     * Stops a second PIN dialog from being requested while one is pending. It is cleared by
     * onPinCorrect, onPinDialogClosed and every onResume.
     */
    private var isPinEntryLaunched = false

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorLayout: LinearLayout
    private lateinit var errorMessage: TextView
    private lateinit var retryButton: Button
    private lateinit var statusBarLayout: LinearLayout
    private lateinit var statusBatteryPercent: TextView
    /**
     * Nullable rather than lateinit, so updateStatusBarWifiIcon can return quietly when it runs
     * before setupViews has filled this in.
     */
    private var statusWifiIcon: ImageView? = null
    private lateinit var connectionOverlay: ViewGroup
    private lateinit var touchOverlay: View
    /**
     * These flags keep the polling loop from re-showing the same message every tick. Only
     * dismissConnectionDialog clears them, so an overlay stays up until onAvailable fires or the
     * activity is destroyed.
     */
    private var wifiDialogShowing = false
    private var internetDialogShowing = false
    private val connectivityCheckInterval = 2000L
    private val sessionGracePeriodMs = 5000L
    /**
     * Once any connection has been seen, lost-connection messages show at once instead of waiting
     * out the grace period measured from sessionStartTime.
     */
    private var hadConnectionThisSession = false
    private var sessionStartTime = 0L
    private var connectivityCheckRunnable: Runnable? = null

    private var pullStartY = 0f
    private var pullTriggered = false
    /**
     * Counts user retries since the last finished page and sets the retry delay; onPageFinished
     * resets it to zero.
     */
    private var retryCount = 0
    private val maxRetries = 5
    private val baseRetryDelay = 2000L
    private var retryRunnable: Runnable? = null
    /**
     * True after onError has scheduled its one automatic reload; cleared when a page finishes.
     */
    private var autoReloaded = false
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Tap gesture rules: each tap within 500 ms of the previous one, all of them within 3000 ms of
     * the first, and each within 80 dp of the first tap.
     */
    private val maxTapInterval = 500L
    private val totalTimeWindow = 3000L
    private val requiredTaps = 7
    private val maxTapRadiusDp = 80f
    private var tapCount = 0
    private var firstTapTime = 0L
    private var lastTapTime = 0L
    private var firstTapX = 0f
    private var firstTapY = 0f

    private val connectivityManager by lazy {
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    /**
     * ConnectivityManager delivers these callbacks off the main thread, so every view and field
     * change is posted to the main handler.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            handler.post {
                hadConnectionThisSession = true
                dismissConnectionDialog()
                updateStatusBarWifiIcon()
                // Reloads only when the error panel is showing, so a network returning during
                // normal use does not interrupt the current page.
                if (::webView.isInitialized && errorLayout.visibility == View.VISIBLE) {
                    loadUrl()
                }
            }
        }
        // Waits 500 ms before checking, so the check reads activeNetwork after the loss has been
        // reported rather than during it.
        override fun onLost(network: Network) {
            handler.postDelayed({
                checkConnectionAndShowDialogs()
            }, 500)
        }
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            handler.post {
                // The INTERNET capability is read from the callback's own capabilities, not from
                // the active network as hasInternet does.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    hadConnectionThisSession = true
                    updateStatusBarWifiIcon()
                    if (::webView.isInitialized && errorLayout.visibility == View.VISIBLE) {
                        loadUrl()
                    }
                } else {
                    updateStatusBarWifiIcon()
                    handler.postDelayed({
                        checkConnectionAndShowDialogs()
                    }, 500)
                }
            }
        }
    }

    /**
     * Converts the battery broadcast to a percentage. For example, level 45 with scale 100 gives
     * 45%, and level 3 with scale 4 gives 75% by integer division. A missing or zero scale shows
     * 0%.
     */
    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == Intent.ACTION_BATTERY_CHANGED && ::statusBatteryPercent.isInitialized) {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                val pct = if (scale > 0) (level * 100) / scale else 0
                statusBatteryPercent.text = "$pct%"
            }
        }
    }

    /**
     * Order matters here. sessionStartTime is set first so the grace period counts from creation,
     * and setupViews must run before setupWebView, setupPullToReload and loadUrl because they use
     * its lateinit views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionStartTime = SystemClock.elapsedRealtime()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_main)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        applyLockLandscapeOrientation()
        setupViews()
        setupWebView()
        setupNetworkMonitoring()
        setupPullToReload()
        applicationContext.registerComponentCallbacks(this)
        loadUrl()
    }

    private fun applyLockLandscapeOrientation() {
        requestedOrientation = if (prefs.lockLandscapeEnabled) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }

    /**
     * Looks up every view, then fills in the battery text at once from BatteryManager; the battery
     * receiver updates it afterwards. If the service is missing, 0% is shown.
     */
    private fun setupViews() {
        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        errorLayout = findViewById(R.id.errorLayout)
        errorMessage = findViewById(R.id.errorMessage)
        retryButton = findViewById(R.id.retryButton)
        statusBarLayout = findViewById(R.id.statusBarLayout)
        statusBatteryPercent = findViewById(R.id.statusBatteryPercent)
        statusWifiIcon = findViewById(R.id.statusWifiIcon)
        connectionOverlay = findViewById(R.id.connectionOverlay)
        touchOverlay = findViewById(R.id.touchOverlay)
        retryButton.setOnClickListener { retryLoad() }
        updateStatusBarVisibility()
        updateStatusBarWifiIcon()
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the
        // flagless overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        }
        val bm = getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: 0
        statusBatteryPercent.text = "$level%"
    }

    private fun updateStatusBarVisibility() {
        statusBarLayout.visibility = if (prefs.showStatusIcons) View.VISIBLE else View.GONE
    }

    private fun updateStatusBarWifiIcon() {
        if (statusWifiIcon == null) return
        statusWifiIcon?.setImageResource(
            if (isWifiConnected()) R.drawable.ic_wifi_status else R.drawable.ic_wifi_off_status
        )
    }

    /**
     * Checks only the transport type, so Wi-Fi without working internet still counts as connected
     * here.
     */
    private fun isWifiConnected(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Tests NET_CAPABILITY_INTERNET, not validation, so a network that claims internet access
     * passes even if the page cannot load.
     */
    private fun hasInternet(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * With both checks enabled, Wi-Fi down shows the Wi-Fi message whatever the internet state,
     * and Wi-Fi up with no internet shows the internet message. If only the internet check is
     * enabled and Wi-Fi is down, neither branch matches and nothing shows.
     */
    private fun checkConnectionAndShowDialogs() {
        if (!prefs.checkWifiEnabled && !prefs.checkInternetEnabled) return
        val wifi = isWifiConnected()
        val internet = hasInternet()
        // When the internet check is off, Wi-Fi alone is enough to mark the session as having had
        // a connection.
        if (wifi && (internet || !prefs.checkInternetEnabled)) hadConnectionThisSession = true
        val elapsed = SystemClock.elapsedRealtime() - sessionStartTime
        // Until a connection has been seen, stay quiet during the start-up grace period
        val allowShowLostConnection = hadConnectionThisSession || elapsed >= sessionGracePeriodMs
        if (!allowShowLostConnection) return
        when {
            !wifi && prefs.checkWifiEnabled && !wifiDialogShowing -> {
                wifiDialogShowing = true
                showConnectionDialog(getString(R.string.msg_wifi_disconnected))
            }
            wifi && !internet && prefs.checkInternetEnabled && !internetDialogShowing -> {
                internetDialogShowing = true
                showConnectionDialog(getString(R.string.msg_internet_disconnected))
            }
        }
    }

    /**
     * Cancels any earlier loop first, so repeated onResume calls do not stack several loops. Then
     * it runs one check at once and repeats every 2000 ms through the runnable re-posting itself
     * from the field.
     */
    private fun startConnectivityCheck() {
        connectivityCheckRunnable?.let { handler.removeCallbacks(it) }
        connectivityCheckRunnable = Runnable {
            checkConnectionAndShowDialogs()
            handler.postDelayed(connectivityCheckRunnable!!, connectivityCheckInterval)
        }
        handler.post { checkConnectionAndShowDialogs() }
        handler.postDelayed(connectivityCheckRunnable!!, connectivityCheckInterval)
    }

    private fun stopConnectivityCheck() {
        connectivityCheckRunnable?.let { handler.removeCallbacks(it) }
        connectivityCheckRunnable = null
    }

    /**
     * Hides the overlay and resets both flags, so the next failed check can show a message again.
     */
    private fun dismissConnectionDialog() {
        if (::connectionOverlay.isInitialized) connectionOverlay.visibility = View.GONE
        wifiDialogShowing = false
        internetDialogShowing = false
    }

    /**
     * Posted to the handler so callers on any path update the view on the main thread, and skipped
     * if the views are not set up yet.
     */
    private fun showConnectionDialog(message: String) {
        handler.post {
            if (!::connectionOverlay.isInitialized) return@post
            connectionOverlay.findViewById<TextView>(R.id.connectionMessage).text = message
            connectionOverlay.visibility = View.VISIBLE
        }
    }

    /**
     * JavaScript and DOM storage are on for the web app. Zoom is off, and the page is fitted to a
     * wide viewport for a fixed kiosk screen.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = false
            allowContentAccess = false
            // Lets page media start playing without a user gesture.
            mediaPlaybackRequiresUserGesture = false
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // onPageStarted and onPageFinished hide the error panel; only onError shows it. A
        // successful finish also resets the retry counters.
        webView.webViewClient = KitchenWebViewClient(
            onPageStarted = {
                progressBar.visibility = View.VISIBLE
                errorLayout.visibility = View.GONE
            },
            onPageFinished = {
                progressBar.visibility = View.GONE
                errorLayout.visibility = View.GONE
                retryCount = 0
                autoReloaded = false
            },
            onError = {
                progressBar.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE
                // Reloads by itself once until a page loads; then Retry or a returning network does.
                if (!autoReloaded) handler.postDelayed({ if (::webView.isInitialized) webView.reload() }, 3000)
                autoReloaded = true
            }
        )
        webView.webChromeClient = KitchenChromeClient()
    }

    /**
     * Only networks with the INTERNET capability trigger networkCallback.
     */
    private fun setupNetworkMonitoring() {
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    /**
     * For example, a 1920 px tall screen gives a 960 px threshold. The listener always returns
     * false, so the WebView still scrolls and handles its own touches.
     */
    private fun setupPullToReload() {
        // Pulling down by half the screen height reloads the page
        val pullThreshold = resources.displayMetrics.heightPixels * 0.5f
        val touchListener = { _: View, event: MotionEvent ->
            if (!prefs.pullToReloadEnabled) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    handleTap(event)
                }
            } else {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        pullStartY = event.y
                        pullTriggered = false
                        handleTap(event)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val pullDistance = event.y - pullStartY
                        // pullTriggered limits each downward drag to one reload until the next
                        // ACTION_DOWN.
                        if (!pullTriggered && pullDistance >= pullThreshold) {
                            pullTriggered = true
                            if (::webView.isInitialized) webView.reload()
                        }
                    }
                }
            }
            false
        }
        webView.setOnTouchListener(touchListener)
        // The overlay feeds the same tap and pull logic. It consumes touches only while the
        // connection overlay is visible, which blocks the page underneath.
        touchOverlay.setOnTouchListener { _, event ->
            touchListener(touchOverlay, event)
            connectionOverlay.visibility == View.VISIBLE
        }
    }

    // Enough quick taps close to the first one open the PIN entry
    private fun handleTap(event: MotionEvent) {
        // Uses raw screen coordinates, so taps on the WebView and on the overlay are measured in
        // the same space. At density 2.0 the radius is 160 px, and squared distances are compared
        // so no square root is needed.
        val now = System.currentTimeMillis()
        val x = event.rawX
        val y = event.rawY
        val maxRadiusPx = maxTapRadiusDp * resources.displayMetrics.density

        // With 500 ms gaps, the seventh tap lands at 3000 ms and passes. A 600 ms gap or a tap
        // outside the radius restarts the count, and that tap becomes the new first tap.
        if (tapCount > 0 && now - lastTapTime > maxTapInterval) tapCount = 0
        if (tapCount > 0) {
            val dx = x - firstTapX
            val dy = y - firstTapY
            if ((dx * dx + dy * dy) > (maxRadiusPx * maxRadiusPx)) tapCount = 0
        }
        if (tapCount == 0) {
            firstTapTime = now
            firstTapX = x
            firstTapY = y
        }
        lastTapTime = now
        tapCount++
        if (now - firstTapTime > totalTimeWindow) {
            tapCount = 1
            firstTapTime = now
            firstTapX = x
            firstTapY = y
        }
        if (tapCount >= requiredTaps && !isPinEntryLaunched) {
            tapCount = 0
            isPinEntryLaunched = true
            // Posted so the dialog opens after the current touch event finishes dispatching.
            handler.post { showPinEntryDialog() }
        }
    }

    private fun showPinEntryDialog() {
        // The tag lookup keeps a second copy of the dialog from being shown if one is already
        // attached.
        if (supportFragmentManager.findFragmentByTag(PIN_ENTRY_TAG) != null) return
        PinEntryDialogFragment().show(supportFragmentManager, PIN_ENTRY_TAG)
    }

    private fun showSettingsDialog() {
        if (supportFragmentManager.findFragmentByTag(SETTINGS_TAG) != null) return
        SettingsDialogFragment().show(supportFragmentManager, SETTINGS_TAG)
    }

    /**
     * A correct PIN goes straight to settings, unless a settings dialog is already attached.
     */
    override fun onPinCorrect() {
        isPinEntryLaunched = false
        if (supportFragmentManager.findFragmentByTag(SETTINGS_TAG) == null) showSettingsDialog()
    }

    override fun onPinDialogClosed() {
        isPinEntryLaunched = false
    }

    /**
     * Sends the task to the background without finishing the activity, so the WebView and its
     * state are kept.
     */
    override fun onExitApp() {
        moveTaskToBack(true)
    }

    /**
     * Clears WebView and storage data, then loads the configured URL again from the start.
     */
    override fun onClearCacheRequested() {
        clearWebViewCache()
        if (::webView.isInitialized) loadUrl()
    }

    /**
     * Reapplies every setting the dialog may have changed and reloads, in case the URL changed.
     */
    override fun onSettingsSaved() {
        updateStatusBarVisibility()
        updateStatusBarWifiIcon()
        applyLockLandscapeOrientation()
        if (::webView.isInitialized) loadUrl()
    }

    /**
     * Clears the cache, form data, SSL choices and history on the WebView, plus all web storage
     * and cookies. Cookie removal finishes asynchronously and its result is ignored.
     */
    private fun clearWebViewCache() {
        if (::webView.isInitialized) {
            webView.clearCache(true)
            webView.clearFormData()
            webView.clearSslPreferences()
            webView.clearHistory()
        }
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies { }
    }

    /**
     * Always loads the URL from preferences, not the current page, so retries after a settings
     * change go to the new address.
     */
    private fun loadUrl() {
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        webView.loadUrl(prefs.webUrl)
    }

    /**
     * Delay is 2000 ms times the retry count, so retries one through five wait 2000 to 10000 ms,
     * and the sixth and later wait 8000 ms. Any pending retry is cancelled first, so only one
     * reload is ever queued.
     */
    private fun retryLoad() {
        retryCount++
        val delay = if (retryCount > maxRetries) baseRetryDelay * 4 else baseRetryDelay * retryCount
        progressBar.visibility = View.VISIBLE
        errorLayout.visibility = View.GONE
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = Runnable { webView.reload() }
        handler.postDelayed(retryRunnable!!, delay)
    }

    /**
     * Back moves through WebView history but never leaves the activity, and app-switch and home
     * key events are consumed when delivered here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                if (::webView.isInitialized && webView.canGoBack()) webView.goBack()
                return true
            }
            KeyEvent.KEYCODE_APP_SWITCH -> return true
            KeyEvent.KEYCODE_HOME -> return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Orientation and status settings are reapplied on every return to the foreground, and
     * connectivity polling restarts.
     */
    override fun onResume() {
        super.onResume()
        applyLockLandscapeOrientation()
        isPinEntryLaunched = false
        updateStatusBarVisibility()
        updateStatusBarWifiIcon()
        startConnectivityCheck()
    }

    /**
     * Flushes cookies to storage and stops timers that would otherwise keep firing while paused.
     */
    override fun onPause() {
        super.onPause()
        CookieManager.getInstance().flush()
        stopConnectivityCheck()
        retryRunnable?.let { handler.removeCallbacks(it) }
    }

    /**
     * Teardown runs before super.onDestroy. unregisterReceiver is wrapped because it throws if the
     * receiver is not registered. Clearing all handler messages drops pending reloads, checks and
     * dialog posts before the WebView is blanked, detached and destroyed.
     */
    override fun onDestroy() {
        dismissConnectionDialog()
        stopConnectivityCheck()
        try { unregisterReceiver(batteryReceiver) } catch (_: Exception) { }
        applicationContext.unregisterComponentCallbacks(this)
        connectivityManager.unregisterNetworkCallback(networkCallback)
        retryRunnable?.let { handler.removeCallbacks(it) }
        handler.removeCallbacksAndMessages(null)
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.loadUrl("about:blank")
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.removeAllViews()
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * These overrides only pass through to the superclass and add no handling of their own.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    /**
     * Fragment tags used to find an already attached PIN or settings dialog.
     */
    companion object {
        private const val PIN_ENTRY_TAG = "pin_entry"
        private const val SETTINGS_TAG = "settings"
    }
}
