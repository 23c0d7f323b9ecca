/*
 * Tears down the shopping screen's resources when its effect leaves composition. It removes the
 * lifecycle observer and answers any pending file callback with null so the page isn't left
 * waiting. It then flushes cookies to storage and stops and destroys the WebView.
 */
package com.dorvefen.app.ui

import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ShoppingScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val pendingFileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val webViewRefState: MutableState<WebView?>
) : DisposableEffectResult {
                override fun dispose() {
                    lifecycleOwner.lifecycle.removeObserver(observer)
                    pendingFileCallbackState.value?.onReceiveValue(null)
                    pendingFileCallbackState.value = null
                    // A failing cookie flush is swallowed by runCatching, so teardown still
                    // reaches the WebView.
                    scope.runCatching { CookieManager.getInstance().flush() }
                    webViewRefState.value?.stopLoading()
                    webViewRefState.value?.destroy()
                    // Clearing the reference keeps later code from using the destroyed WebView.
                    webViewRefState.value = null
                }
            }
