/*
 * Turns each peer connection state change of a call into writes on the shared state holders and
 * calls on the client. On connect it marks the call connected, stops call audio, records the join
 * and, for video, reapplies quality and filter. On disconnect or failure it shows Reconnecting…
 * and asks for an ICE restart, and on close it runs the hangup path. The DISCONNECTED, FAILED and
 * CLOSED branches all check isHangupHandled first, so once it is true they do nothing.
 */
package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.SoundHelper
import com.dorvefen.app.webrtc.CallVideoFilter
import com.dorvefen.app.webrtc.VideoQuality
import com.dorvefen.app.webrtc.WebRtcClient
import com.dorvefen.app.webrtc.WebRtcSignalingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer

/**
 * States other than the four handled ones fall to the empty else branch and change nothing.
 */
internal fun handleConnectionState(
    state: PeerConnection.PeerConnectionState,
    scope: CoroutineScope,
    effectiveVideoActive: Boolean,
    isMyAdminAccount: Boolean,
    webRtcClient: WebRtcClient,
    callState: MutableState<String>,
    isConnected: MutableState<Boolean>,
    signalingManager: MutableState<WebRtcSignalingManager?>,
    repository: DorvefenRepository,
    effectiveChatId: String,
    activeCallId: MutableState<String>,
    userSelectedQuality: MutableState<Boolean>,
    videoQuality: MutableState<VideoQuality>,
    userSelectedFilter: MutableState<Boolean>,
    activeFilter: MutableState<CallVideoFilter>,
    isHangupHandled: MutableState<Boolean>,
    context: Context,
    callType: String,
    effectiveTarget: UserProfile,
    onEndCall: ()-> Unit,
    localRenderer: SurfaceViewRenderer,
    remoteRenderer: SurfaceViewRenderer,
    isResourcesCleaned: MutableState<Boolean>,
    areRenderersReady: MutableState<Boolean>,
    callDurationSeconds: MutableIntState
) {
    when (state) {
        PeerConnection.PeerConnectionState.CONNECTED -> {
            callState.value = "Connected"
            isConnected.value = true
            SoundHelper.stopCallAudio()
            val mgr = signalingManager.value
            mgr?.markConnectedInFirestore()
            // The join is recorded in a coroutine so this callback returns at once; a repository
            // exception is swallowed and Connected stays set.
            scope.launch {
                try {
                    repository.markCallJoined(effectiveChatId, activeCallId.value)
                } catch (e: Exception) { /* ignore */
                }
            }
            // Admin accounts get Ultra HD unless a quality was picked; the filter
            // defaults to studio smooth unless one was picked.
            if (effectiveVideoActive) {
                // For example, an admin who never picked a quality gets ULTRA_HD even if
                // videoQuality held a lower value, while a non-admin keeps videoQuality.value.
                val targetQ = if (isMyAdminAccount && !userSelectedQuality.value) {
                    VideoQuality.ULTRA_HD
                } else {
                    videoQuality.value
                }
                val targetF = if (!userSelectedFilter.value) {
                    CallVideoFilter.STUDIO_SMOOTH
                } else {
                    activeFilter.value
                }
                // Writing the choices back keeps the holders matching what the client is given.
                videoQuality.value = targetQ
                activeFilter.value = targetF
                webRtcClient.setVideoFilter(targetF)
                webRtcClient.applyVideoSenderParameters(targetQ)
            }
        }
        PeerConnection.PeerConnectionState.DISCONNECTED -> {
            // A drop before the first CONNECTED leaves callState unchanged and schedules no
            // restart.
            if (!isHangupHandled.value && isConnected.value) {
                // Stay in Reconnecting and attempt an ICE restart if still reconnecting after a delay.
                callState.value = "Reconnecting…"
                scope.launch {
                    delay(4_500)
                    // A CONNECTED event during the wait sets callState to Connected, which skips
                    // the restart.
                    if (!isHangupHandled.value && callState.value == "Reconnecting…") {
                        webRtcClient.triggerIceRestart()
                    }
                }
            }
        }
        PeerConnection.PeerConnectionState.FAILED -> {
            // Unlike DISCONNECTED, this restarts ICE at once and does not require the call to have
            // connected.
            if (!isHangupHandled.value) {
                callState.value = "Reconnecting…"
                webRtcClient.triggerIceRestart()
            }
        }
        PeerConnection.PeerConnectionState.CLOSED -> {
            if (!isHangupHandled.value) {
                callState.value = "Call Ended"
                // The guard above skips this when isHangupHandled is already true.
                handleHangup(
                    context, repository, effectiveChatId, callType,
                    effectiveTarget, onEndCall, isHangupHandled, 
                    signalingManager, webRtcClient, localRenderer, 
                    remoteRenderer, isResourcesCleaned, areRenderersReady, 
                    activeCallId, callDurationSeconds
                )
            }
        }
        else -> {
        }
    }
}
