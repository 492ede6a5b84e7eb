package com.alrorix.kitchen

import android.webkit.WebChromeClient

/**
 * The WebView's chrome client. It keeps WebChromeClient's default behaviour.
 */
class KitchenChromeClient : WebChromeClient()
