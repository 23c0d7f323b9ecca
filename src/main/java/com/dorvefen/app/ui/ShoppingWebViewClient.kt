/*
 * Turns page lifecycle events into the same loading, progress and error state that the chrome
 * client updates. A page start clears the error flag. A finished page marks loading done, sets
 * progress to full and flushes cookies. Main-frame load failures and any SSL error set the error
 * flag and fill the title and description shown to the user.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class ShoppingWebViewClient(
    private val isLoadingState: MutableState<Boolean>,
    private val hasErrorState: MutableState<Boolean>,
    private val loadProgressState: MutableFloatState,
    private val hasInitialLoadedState: MutableState<Boolean>,
    private val context: Context,
    private val errorTitleState: MutableState<String>,
    private val errorDescriptionState: MutableState<String>
) : WebViewClient() {

        /**
         * Clearing the error here lets a retried load leave the error screen as soon as it starts.
         */
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            isLoadingState.value = true
            hasErrorState.value = false
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            isLoadingState.value = false
            loadProgressState.floatValue = 1f
            hasInitialLoadedState.value = true
            // Cookies are flushed after every finished page, and failures are ignored.
            runCatching { CookieManager.getInstance().flush() }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // Navigation decisions go to handleShoppingUrlAction; true stops the WebView from
            // loading the URL, and false lets it proceed.
            return context.handleShoppingUrlAction(view, request?.url?.toString())
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Errors on subresources are ignored; only a failed main document switches to the
            // error screen.
            if (request?.isForMainFrame == true) {
                isLoadingState.value = false
                hasErrorState.value = true
                errorTitleState.value = "Connection Interrupted"
                // A missing or blank description becomes null and selects the generic message,
                // while a description such as "timeout" is embedded as "(timeout)".
                val desc = error?.description?.toString().orEmpty().ifBlank {
                    null
                }
                errorDescriptionState.value =
                    desc?.let { "Could not reach shop.example ($it). Please check your internet connection and retry." }
                        ?: "Please check your internet connection and tap Retry."
            }
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Every SSL error, in any frame, cancels the load and shows the error screen; the
            // certificate is never accepted.
            handler?.cancel()
            isLoadingState.value = false
            hasErrorState.value = true
            errorTitleState.value = "Secure Connection Required"
            errorDescriptionState.value =
                "Unable to verify HTTPS security for this page. " +
                    "Please return to Store Home or check your network."
        }
    }
