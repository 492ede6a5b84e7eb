/*
 * Turns WebView page events into three callbacks, linked by mainFrameFailed: a main-frame error
 * sets it, the next page start clears it, and page finish checks it, so a failed load ends in
 * onError alone and never in onPageFinished.
 */
package com.alrorix.kitchen

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reports page loads to MainActivity. Errors of sub-resources are ignored; only a failed main
 * page calls onError. A WebView finishes a failed page too, so that finish is not reported.
 */
class KitchenWebViewClient(
    private val onPageStarted: () -> Unit,
    private val onPageFinished: () -> Unit,
    private val onError: () -> Unit
) : WebViewClient() {

    private var mainFrameFailed = false

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Cleared here so that a new load, such as a retry, reports its finish again after an
        // earlier failure.
        mainFrameFailed = false
        onPageStarted.invoke()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        if (!mainFrameFailed) onPageFinished.invoke()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            mainFrameFailed = true
            onError.invoke()
        }
    }
}
