/*
 * Maps WebView progress, popup-window requests and file-chooser requests onto Compose state shared
 * with the screen. Progress callbacks update the loading and initial-load flags. New-window
 * requests get a throwaway WebView whose client forwards the navigation to the main WebView. File
 * requests store the WebView's callback in shared state until the activity-result launcher's
 * result arrives, and only one callback is kept pending at a time.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Message
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

class ShoppingChromeClient(
    private val loadProgressState: MutableFloatState,
    private val isLoadingState: MutableState<Boolean>,
    private val hasInitialLoadedState: MutableState<Boolean>,
    private val hasErrorState: MutableState<Boolean>,
    private val ctx: Context,
    private val context: Context,
    private val fileChooserLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val pendingFileCallbackState: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Converts progress to a fraction, clamped to 0..1, so 45 becomes 0.45 and an
            // out-of-range 150 becomes 1.0.
            loadProgressState.floatValue = newProgress.coerceIn(0, 100) / 100f
            // When progress is below 100, loading is set only if no error is showing, so late
            // progress callbacks don't hide an error page behind the spinner.
            if (newProgress >= 100) {
                isLoadingState.value = false
                hasInitialLoadedState.value = true
            } else if (!hasErrorState.value) {
                isLoadingState.value = true
            }
        }

        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            // Without a parent WebView, returning false declines the popup.
            val main = view ?: return false
            // The popup WebView only forwards its first navigation to the main WebView
            val temp = WebView(ctx).apply {
                webViewClient = ShoppingPopupWebViewClient(context, main)
            }
            // The popup WebView is used only if the message carries a WebViewTransport; otherwise
            // false declines the window.
            val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
            transport.webView = temp
            // Sending the message hands the new WebView to the engine, and true reports that the
            // window was created.
            resultMsg?.sendToTarget()
            return true
        }

        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            // An earlier callback still pending is answered with null before it is replaced, so no
            // request is left unanswered.
            pendingFileCallbackState.value?.onReceiveValue(null)
            pendingFileCallbackState.value = filePathCallback
            // Null params or a throwing createIntent fall back to a generic picker that accepts
            // any openable file type.
            val intent = try {
                fileChooserParams?.createIntent()
            } catch (_: Exception) {
                null
            }
            val launchIntent = intent ?: Intent(Intent.ACTION_GET_CONTENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                type = "*/*"
            }
            // On success the callback stays pending until the launcher result arrives; on failure
            // it is answered with null and cleared, and true keeps the WebView from answering it again.
            return try {
                fileChooserLauncher.launch(launchIntent)
                true
            } catch (_: Exception) {
                pendingFileCallbackState.value?.onReceiveValue(null)
                pendingFileCallbackState.value = null
                Toast.makeText(context, "No file picker available on this device.", Toast.LENGTH_SHORT).show()
                true
            }
        }
    }
