package com.torsalix.publicfamily.utils

import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Settings the app's web pages need: JavaScript (the pages call back for a token), DOM storage,
 * page-wide viewport, and a chrome client for their dialogs.
 */
fun WebView.setupWebView() {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.useWideViewPort = true
    settings.loadWithOverviewMode = true
    webChromeClient = WebChromeClient()
}
