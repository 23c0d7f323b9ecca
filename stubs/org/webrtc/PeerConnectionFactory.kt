// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: makes the
// media-less peer connections of PeerConnection.kt.
package org.webrtc

class PeerConnectionFactory {
    fun createPeerConnection(observer: PeerConnection.Observer, withVideo: Boolean): PeerConnection = PeerConnection(observer, withVideo)

    fun dispose() {}
}
