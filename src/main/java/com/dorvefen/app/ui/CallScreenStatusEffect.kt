/*
 * Reacts to one call status by updating shared state holders and tones; for terminal statuses it
 * waits briefly, then calls handleHangup. Because it suspends, each delay holds the caller's
 * coroutine; the connected branch instead launches syncActiveCallId on the given scope without
 * waiting. The isConnected and hasReachedConnecting flags persist between calls and gate later
 * statuses. Unknown statuses change nothing.
 */
package com.dorvefen.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.SoundHelper
import com.dorvefen.app.webrtc.WebRtcClient
import com.dorvefen.app.webrtc.WebRtcSignalingManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.webrtc.SurfaceViewRenderer

internal suspend fun callStatusEffect(
    status: String,
    isCaller: Boolean,
    scope: CoroutineScope,
    context: Context,
    isConnected: MutableState<Boolean>,
    hasReachedConnecting: MutableState<Boolean>,
    callState: MutableState<String>,
    repository: DorvefenRepository,
    effectiveChatId: String,
    activeCallId: MutableState<String>,
    callType: String,
    effectiveTarget: UserProfile,
    onEndCall: () -> Unit,
    isHangupHandled: MutableState<Boolean>,
    signalingManager: MutableState<WebRtcSignalingManager?>,
    webRtcClient: WebRtcClient,
    localRenderer: SurfaceViewRenderer?,
    remoteRenderer: SurfaceViewRenderer?,
    isResourcesCleaned: MutableState<Boolean>,
    areRenderersReady: MutableState<Boolean>,
    callDurationSeconds: MutableIntState
) {
    // Map the call status to the on-screen call state and sounds.
        when (status) {
            "connecting" -> {
                hasReachedConnecting.value = true
                // A connecting status that arrives after connected keeps the Connected label,
                // because isConnected is already true.
                if (!isConnected.value) {
                    callState.value = "Connecting…"
                }
            }
            "connected" -> {
                // Also set here, so a connected status with no prior connecting still blocks later
                // calling or ringing updates.
                hasReachedConnecting.value = true
                callState.value = "Connected"
                isConnected.value = true
                // Stop ringing loops so the tone does not overlap remote audio
                SoundHelper.stopCallAudio()
                // Launched on the scope so this function returns without waiting for the sync.
                scope.launch { syncActiveCallId(repository, effectiveChatId, activeCallId) }
            }
            "busy" -> {
                callState.value = "User is busy on another call"
                isConnected.value = false
                SoundHelper.playCallBusySound()
                // The busy text and tone stay up for 2.2 seconds before handleHangup runs.
                delay(2200)
                handleHangup(context, repository, effectiveChatId, callType, effectiveTarget, onEndCall, isHangupHandled, signalingManager, webRtcClient, localRenderer, remoteRenderer, isResourcesCleaned, areRenderersReady, activeCallId, callDurationSeconds, false)
            }
            "missed", "rejected", "ended" -> {
                callState.value = "Call Ended"
                isConnected.value = false
                SoundHelper.playCallEndedSound(context)
                delay(250)
                handleHangup(context, repository, effectiveChatId, callType, effectiveTarget, onEndCall, isHangupHandled, signalingManager, webRtcClient, localRenderer, remoteRenderer, isResourcesCleaned, areRenderersReady, activeCallId, callDurationSeconds, false)
            }
            "calling" -> if (isCaller && !isConnected.value && !hasReachedConnecting.value) {
                // Only the caller acts on calling or ringing, and only before any connecting or
                // connected status; otherwise these statuses are ignored.
                callState.value = "Calling…"
                SoundHelper.startOutgoingRingback()
            }
            "ringing" -> if (isCaller && !isConnected.value && !hasReachedConnecting.value) {
                callState.value = "Ringing ✓"
                SoundHelper.startOutgoingRingback()
            }
        }
}
