package com.torsalix.publicfamily.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torsalix.publicfamily.AppDataSource
import com.torsalix.publicfamily.R
import com.torsalix.publicfamily.TokenHolder
import com.torsalix.publicfamily.TokenInfo
import com.torsalix.publicfamily.custom.TitleBar
import com.torsalix.publicfamily.restDao
import com.torsalix.publicfamily.utils.setupWebView
import com.quanelia.klib.extension.getResColor
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.webView
import rx.functions.Action1

class WebActivity : BaseActivity(), AppDataSource {
    lateinit var webView: WebView

    override fun initialize(savedInstanceState: Bundle?) {
        window.setFormat(PixelFormat.TRANSLUCENT)
        verticalLayout {
            backgroundColor = Color.WHITE
            ankoView({ TitleBar(it) }, 0) {
                // Falls back to a fixed default title when the caller sends no "title" extra.
                val title = intent.getStringExtra("title") ?: "智慧校园"
                val color = getResColor(R.color.bar_bg_color)

                addTitle(title)
                setBgColor(color)
                // This button always finishes the activity, unlike the hardware back key, which
                // first steps back through page history.
                addLeftButton(R.mipmap.back_normal_white) { finish() }
            }
            // Sets the lateinit field, which the setup steps below use right away.
            webView = webView().lparams(width = matchParent, height = matchParent)

        }
        applyStatusBar(getResColor(R.color.bar_bg_color), false)

        webView.setupWebView()
        webView.apply {
            webViewClient = object : WebViewClient() {
                // Returning true stops the WebView from loading the URL itself. `when` takes the
                // first branch that matches, so the host check must stay before the plain getToken
                // branch.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    when {
                        // A null url gives false for both tests through `?: false` and falls
                        // through to the later branches.
                        url?.startsWith("weixin://") ?: false || url?.startsWith("alipay://") ?: false -> {
                            val uri = Uri.parse(url)
                            try {
                                startActivity(Intent().apply {
                                    action = Intent.ACTION_VIEW
                                    data = uri
                                })
                            } catch (e: ActivityNotFoundException) {
                                // Even when no app can open the link, true is still returned, so
                                // the WebView never tries to load the scheme itself.
                                toast("未安装对应的应用")
                            }
                            return true
                        }
                        // the token goes only to a page of the site this screen was opened on
                        url?.startsWith("action://getToken") ?: false && Uri.parse(view?.url ?: "").host != Uri.parse(intent.getStringExtra("url") ?: "").host ->
                            return true
                        // Only reached when the current page's host equals the host of the "url"
                        // extra.
                        url?.startsWith("action://getToken") ?: false -> {
                            // A cached token is reused; a network request is made only when
                            // TokenHolder holds none.
                            if (TokenHolder.getToken() == null) {
                                restDao.requestToken(unionid).post(Action1<TokenInfo> {
                                    TokenHolder.setToken(it)
                                    // If the token is still null here, the string "null" is passed
                                    // into the JavaScript call.
                                    webView.loadUrl("javascript:getNewToken('${TokenHolder.getToken()?.token}')")
                                }).excute()
                            } else {
                                webView.loadUrl("javascript:getNewToken('${TokenHolder.getToken()?.token}')")
                            }
                            return true
                        }
                        else ->
                            return super.shouldOverrideUrlLoading(view, url)
                    }
                }
                override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                    // Any SSL error cancels the load, so the page does not open.
                    handler?.cancel()
                }
            }
        }

        webView.loadUrl(intent.getStringExtra("url"))
        println(intent.getStringExtra("url"))
    }

    override fun afterCreate() {

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // For example, after two in-page navigations, two back presses return to the first page
        // and a third closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack() // goBack()表示返回WebView的上一页面
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
