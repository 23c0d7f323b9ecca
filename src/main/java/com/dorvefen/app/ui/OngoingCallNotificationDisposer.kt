/*
 * On dispose, cancels the ongoing-call notification through NotificationHelper with the context
 * captured at construction.
 */
package com.dorvefen.app.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.dorvefen.app.util.NotificationHelper

class OngoingCallNotificationDisposer(private val context: Context) : DisposableEffectResult {
    override fun dispose() { NotificationHelper.cancelOngoingCallNotification(context) }
}
