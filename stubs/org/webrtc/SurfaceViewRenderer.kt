// Plain stand-in for the WebRTC library (org.webrtc), whose native engine cannot load here: a plain
// SurfaceView that draws nothing, and an EGL context holder with no EGL behind it.
package org.webrtc

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView

class EglBase private constructor() {
    class Context internal constructor()

    val eglBaseContext: Context = Context()

    fun release() {}

    companion object {
        fun create(): EglBase = EglBase()
    }
}

/** No video: init, release and the settings are no-ops. */
class SurfaceViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SurfaceView(context, attrs) {
    fun init(sharedContext: EglBase.Context?) {}

    fun release() {}

    fun setMirror(mirror: Boolean) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun clearImage() {}
}
