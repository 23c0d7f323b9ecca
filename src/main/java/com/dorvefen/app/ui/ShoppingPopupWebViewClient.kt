/*
 * Handles navigation inside a temporary popup WebView. Each link is sent to the main WebView, and
 * then the popup is destroyed.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ShoppingPopupWebViewClient(
    private val context: Context,
    private val mainWebView: WebView
) : WebViewClient() {

        /**
         * Unhandled, non-blank URLs load in the main WebView. True means the popup itself never
         * loads anything.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
            val url = req?.url?.toString()
            if (!context.handleShoppingUrlAction(mainWebView, url) && !url.isNullOrBlank()) {
                mainWebView.loadUrl(url)
            }
            runCatching { view?.destroy() }
            return true
        }
    }
