/*
 * Mutable holder for camera objects shared by the listener, session callback and disposal effect.
 * PreviewSessionCallback assigns captureSession, and CameraDisposableEffect closes or releases
 * every field except previewBuilder and lastDecodeMs.
 */
package com.dorvefen.app.ui.components

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.view.Surface

class CameraStateHolder {
    var cameraDevice    : CameraDevice?          = null
    var captureSession  : CameraCaptureSession?  = null
    var previewBuilder  : CaptureRequest.Builder? = null
    var previewSurface  : Surface?               = null
    var imageReader     : ImageReader?            = null
    var lastDecodeMs    : Long                    = 0L
}
