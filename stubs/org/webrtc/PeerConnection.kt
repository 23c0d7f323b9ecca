// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: a peer
// connection without media. An offer or answer is an SDP string naming the peer's ICE ufrag; setting
// a local description gathers one host candidate carrying that ufrag; the connection turns CONNECTED
// once both descriptions are set and a candidate with the remote ufrag has been added. Callbacks run
// at once on the calling thread.
package org.webrtc

import java.util.UUID

class PeerConnection internal constructor(private val observer: Observer, private val withVideo: Boolean) {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onConnectionChange(newState: PeerConnectionState)
    }

    private var ufrag = newUfrag()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private val remoteCandidates = mutableListOf<IceCandidate>()
    var connectionState = PeerConnectionState.NEW
        private set

    fun createOffer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (constraints.mandatory.any { it.key == "IceRestart" && it.value == "true" }) ufrag = newUfrag()
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(sdpObserver: SdpObserver, constraints: MediaConstraints) {
        if (remote?.type != SessionDescription.Type.OFFER) return sdpObserver.onCreateFailure("no remote offer")
        sdpObserver.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (connectionState == PeerConnectionState.CLOSED) return sdpObserver.onSetFailure("closed")
        local = sdp
        sdpObserver.onSetSuccess()
        observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 ${9000 + ufrag.length} typ host ufrag $ufrag"))
        checkConnected()
    }

    fun setRemoteDescription(sdpObserver: SdpObserver, sdp: SessionDescription) {
        if (connectionState == PeerConnectionState.CLOSED) return sdpObserver.onSetFailure("closed")
        if (ufragOf(sdp.description) == null) return sdpObserver.onSetFailure("no ice-ufrag in SDP")
        remote = sdp
        if (connectionState == PeerConnectionState.NEW) setState(PeerConnectionState.CONNECTING)
        sdpObserver.onSetSuccess()
        checkConnected()
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean {
        if (connectionState == PeerConnectionState.CLOSED) return false
        remoteCandidates += candidate
        checkConnected()
        return true
    }

    fun close() = setState(PeerConnectionState.CLOSED)

    fun dispose() {}

    private fun checkConnected() {
        val remoteUfrag = remote?.let { ufragOf(it.description) } ?: return
        if (local != null && connectionState != PeerConnectionState.CONNECTED &&
            remoteCandidates.any { it.sdp.endsWith(" ufrag $remoteUfrag") }) setState(PeerConnectionState.CONNECTED)
    }

    private fun setState(state: PeerConnectionState) {
        if (connectionState == state || connectionState == PeerConnectionState.CLOSED) return
        connectionState = state
        observer.onConnectionChange(state)
    }

    private fun sdp() = "v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" +
        (if (withVideo) "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n" else "") + "a=ice-ufrag:$ufrag\r\n"

    private fun ufragOf(sdp: String) = Regex("a=ice-ufrag:(\\S+)").find(sdp)?.groupValues?.get(1)

    private fun newUfrag() = UUID.randomUUID().toString().take(8)
}
