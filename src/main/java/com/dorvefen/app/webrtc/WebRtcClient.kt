/*
 * Wraps one peer connection built from its own factory and forwards the connection observer's ICE
 * candidates and state changes to callbacks that can be set after construction. An offer or answer
 * is created, then set as the local description, and only then is it handed to onCreated. A remote
 * description reports through onSet once it is applied. Filter and quality are only stored here
 * for other code to read. release tears down the connection, the factory and the EGL base once,
 * and later incoming candidates are dropped.
 */
package com.dorvefen.app.webrtc

import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer

/**
 * One call's peer connection: makes and applies offers and answers, hands out local ICE
 * candidates and reports connection states. The video filter and sender quality are kept here
 * for the engine's capturer and sender.
 */
class WebRtcClient(val isVideoCall: Boolean) {
    /**
     * Public and nullable: the observer calls it on every state change, and nothing happens while
     * it is null.
     */
    var onConnectionStateChange: ((PeerConnection.PeerConnectionState) -> Unit)? = null
    /**
     * Shared by both renderers in initRenderers and released last in release, so renderers must be
     * set up before release.
     */
    val eglBase: EglBase = EglBase.create()
    private val factory = PeerConnectionFactory()
    private var onIceCandidateGenerated: ((IceCandidate) -> Unit)? = null
    private var onIceRestartRequested: (() -> Unit)? = null
    /**
     * The observer reads the callback fields when an event fires, not when it is built, so
     * callbacks set later still receive candidates and state changes.
     */
    private val peerConnection: PeerConnection = factory.createPeerConnection(object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) { onIceCandidateGenerated?.invoke(candidate) }
        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) { onConnectionStateChange?.invoke(newState) }
    }, isVideoCall)
    /**
     * Stored only; changed through setVideoFilter and read by the capturing code.
     */
    var videoFilter: CallVideoFilter = CallVideoFilter.NONE
        private set
    /**
     * Stored only; changed through applyVideoSenderParameters and starts at HD.
     */
    var videoQuality: VideoQuality = VideoQuality.HD
        private set
    /**
     * Set once by release; it makes a second release do nothing and makes addIceCandidate drop
     * candidates.
     */
    private var released = false

    val connectionState: PeerConnection.PeerConnectionState get() = peerConnection.connectionState

    fun setOnIceCandidateGenerated(cb: (IceCandidate) -> Unit) { onIceCandidateGenerated = cb }

    fun setOnIceRestartRequested(cb: () -> Unit) { onIceRestartRequested = cb }

    /** The caller answers this with a fresh offer (iceRestart = true); the receiver waits for it. */
    fun triggerIceRestart() { onIceRestartRequested?.invoke() }

    /**
     * With iceRestart true the mandatory IceRestart=true constraint asks for fresh ICE
     * credentials; either way the offer goes through setLocal, so onCreated sees it only after it
     * is the local description.
     */
    fun createOffer(iceRestart: Boolean = false, onCreated: (SessionDescription) -> Unit) {
        val constraints = MediaConstraints().apply {
            if (iceRestart) mandatory += MediaConstraints.KeyValuePair("IceRestart", "true")
        }
        peerConnection.createOffer(sdpObserver(onCreate = { sdp -> setLocal(sdp, onCreated) }), constraints)
    }

    fun createAnswer(onCreated: (SessionDescription) -> Unit) {
        peerConnection.createAnswer(sdpObserver(onCreate = { sdp -> setLocal(sdp, onCreated) }), MediaConstraints())
    }

    fun setRemoteDescription(sdp: SessionDescription, onSet: () -> Unit) {
        peerConnection.setRemoteDescription(sdpObserver(onSet = onSet), sdp)
    }

    /**
     * A candidate that arrives after release is never passed to the disposed connection.
     */
    fun addIceCandidate(candidate: IceCandidate) { if (!released) peerConnection.addIceCandidate(candidate) }

    fun setVideoFilter(filter: CallVideoFilter) { videoFilter = filter }

    fun applyVideoSenderParameters(quality: VideoQuality) { videoQuality = quality }

    /**
     * The local view is mirrored; the remote view uses the hardware scaler.
     */
    fun initRenderers(local: SurfaceViewRenderer, remote: SurfaceViewRenderer) {
        local.init(eglBase.eglBaseContext); local.setMirror(true)
        remote.init(eglBase.eglBaseContext); remote.setEnableHardwareScaler(true)
    }

    /**
     * Callbacks are cleared first so late events reach no one, and the connection is closed and
     * disposed before the factory that made it.
     */
    fun release() {
        if (released) return
        released = true
        onIceCandidateGenerated = null
        onIceRestartRequested = null
        peerConnection.close()
        peerConnection.dispose()
        factory.dispose()
        eglBase.release()
    }

    /**
     * onDone gets the same description that was created, and only once setLocalDescription reports
     * success.
     */
    private fun setLocal(sdp: SessionDescription, onDone: (SessionDescription) -> Unit) {
        peerConnection.setLocalDescription(sdpObserver(onSet = { onDone(sdp) }), sdp)
    }

    /**
     * Both steps default to no-ops, so each caller passes only the step it waits for.
     */
    private fun sdpObserver(onCreate: (SessionDescription) -> Unit = {}, onSet: () -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onCreate(sdp)
        override fun onSetSuccess() = onSet()
        override fun onCreateFailure(error: String) {}
        override fun onSetFailure(error: String) {}
    }
}
