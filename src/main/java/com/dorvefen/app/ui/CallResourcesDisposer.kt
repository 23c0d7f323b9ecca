/*
 * Hands teardown of a call to cleanupCallResources when its Compose effect is disposed. It passes
 * the WebRTC client, both renderers (either may be null) and the shared state holders it was built
 * with. The cleanup therefore works on the same state objects the screen reads.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.dorvefen.app.webrtc.WebRtcClient
import com.dorvefen.app.webrtc.WebRtcSignalingManager

import org.webrtc.SurfaceViewRenderer

class CallResourcesDisposer(
    private val webRtcClient: WebRtcClient,
    private val localRenderer: SurfaceViewRenderer?,
    private val remoteRenderer: SurfaceViewRenderer?,
    private val isResourcesCleaned: MutableState<Boolean>,
    private val areRenderersReady: MutableState<Boolean>,
    private val signalingManager: MutableState<WebRtcSignalingManager?>
) : DisposableEffectResult {
    override fun dispose() {
        cleanupCallResources(
            webRtcClient,
            localRenderer,
            remoteRenderer,
            isResourcesCleaned,
            areRenderersReady,
            signalingManager
        )
    }
}
