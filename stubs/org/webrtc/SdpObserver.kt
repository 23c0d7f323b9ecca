// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: the SDP
// callbacks and the offer/answer constraints, as data.
package org.webrtc

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = mutableListOf<KeyValuePair>()
}
