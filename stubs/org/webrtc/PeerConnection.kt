// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: only the
// connection states, no peer connection.
package org.webrtc

class PeerConnection private constructor() {
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
}
