// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: a data holder, no media.
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type { OFFER, ANSWER }
}
