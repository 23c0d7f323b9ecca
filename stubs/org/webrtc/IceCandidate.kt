// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: a data holder, no media.
package org.webrtc

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String) {
    val serverUrl: String? = ""
}
