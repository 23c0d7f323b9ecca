/*
 * Sorts a raw navigation string into one UrlAction by its lowercased scheme, after first rejecting
 * blank, unparseable or scheme-less input. An intent: string can then go through
 * parseSafeExternalIntent, which gives back a launchable Intent (or null) and an https-only
 * fallback URL. extractHostLabel stands apart and shares no state with the other methods.
 */
package com.dorvefen.app.ui

import android.content.Intent
import android.net.Uri

/**
 * Decides how WebView top-frame navigations are handled and sanitizes
 * intent: URIs before they are launched outside the WebView.
 */
object ShoppingWebPolicy {
    private val blockedSchemes = setOf("javascript", "vbscript", "data", "file", "content")
    private val paymentSchemes = setOf(
        "upi", "tez", "gpay", "phonepe", "paytmmp", "paytm", "bhim", "credpay",
        "amazonpay", "mobikwik", "freecharge", "whatsapp"
    )
    private val contactSchemes = setOf("tel", "mailto")

    const val DEFAULT_STORE_URL = "https://store.example"

    sealed class UrlAction {
        data object AllowInWebView : UrlAction()
        data class LoadUpgradedHttps(val httpsUrl: String) : UrlAction()
        data class LaunchIntentUri(val rawUri: String) : UrlAction()
        data class LaunchExternalPayment(val url: String) : UrlAction()
        data class LaunchContact(val url: String) : UrlAction()
        data object Block : UrlAction()
    }

    /**
     * Checks run in order, so a blocked scheme always returns Block before any other case; schemes
     * are compared lowercased, so "HTTPS" matches "https".
     */
    fun classifyNavigation(rawUrl: String?): UrlAction {
        val url = rawUrl?.trim().orEmpty()
        if (url.isEmpty()) return UrlAction.Block
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return UrlAction.Block
        val scheme = uri.scheme?.lowercase().orEmpty()
        if (scheme.isEmpty() || scheme in blockedSchemes) return UrlAction.Block

        return when {
            scheme == "https" -> UrlAction.AllowInWebView
            scheme == "http" -> UrlAction.LoadUpgradedHttps(
                uri.buildUpon().scheme("https").build().toString(),
            )
            scheme == "intent" -> UrlAction.LaunchIntentUri(url)
            scheme in paymentSchemes -> UrlAction.LaunchExternalPayment(url)
            scheme in contactSchemes -> UrlAction.LaunchContact(url)
            else -> UrlAction.Block
        }
    }

    fun parseSafeExternalIntent(rawUri: String): Pair<Intent?, String?> {
        return try {
            val intent = Intent.parseUri(rawUri, Intent.URI_INTENT_SCHEME).apply {
                // Clearing selector and component leaves resolution to the data, action and the
                // added BROWSABLE category.
                selector = null
                component = null
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            // The fallback is kept only when it parses with an https scheme; otherwise it is null.
            val fallbackRaw = intent.getStringExtra("browser_fallback_url")
                ?.takeIf { candidate ->
                    runCatching { Uri.parse(candidate) }.getOrNull()
                        ?.scheme?.equals("https", ignoreCase = true) == true
                }
            val scheme = intent.data?.scheme?.lowercase().orEmpty()
            // A blocked data scheme drops the intent but still returns the fallback, so the caller
            // can open that instead.
            if (scheme in blockedSchemes) {
                null to fallbackRaw
            } else {
                intent to fallbackRaw
            }
        } catch (e: Exception) {
            // Any parse failure yields null for both.
            null to null
        }
    }

    fun extractHostLabel(rawUrl: String?): String {
        val host = rawUrl?.let { runCatching { Uri.parse(it) }.getOrNull()?.host } ?: return "store.example"
        return host.removePrefix("www.").ifBlank { "store.example" }
    }
}
