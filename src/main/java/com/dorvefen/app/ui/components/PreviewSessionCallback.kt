/*
 * Once the capture session is configured, stores it in the shared state holder and starts a
 * repeating preview request built from the given builder, with no per-capture listener.
 * Configuration failure and exceptions from setRepeatingRequest are silently ignored.
 */
package com.dorvefen.app.ui.components

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest

/** Callback for the preview capture session. */
class PreviewSessionCallback(
    private val stateHolder: CameraStateHolder,
    private val builder      : CaptureRequest.Builder,
    private val bgHandler    : android.os.Handler,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) {
        // Stored before the request starts, so disposal can still close the session if
        // setRepeatingRequest throws.
        stateHolder.captureSession = session
        try { session.setRepeatingRequest(builder.build(), null, bgHandler) } catch (e: Exception) {}
    }
    override fun onConfigureFailed(session: CameraCaptureSession) {}
}
