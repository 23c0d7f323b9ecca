/*
 * Hands camera start-up to startCameraPreview once the TextureView's SurfaceTexture exists,
 * passing every constructor argument along with that surface. Size changes and frame updates are
 * ignored.
 */
package com.dorvefen.app.ui.components

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.view.TextureView

/**
 * Starts the camera preview once the preview texture becomes available.
 */
class Camera2SurfaceTextureListener(
    private val context: Context,
    private val cameraManager: CameraManager,
    private val stateHolder: CameraStateHolder,
    private val bgHandler: Handler,
    private val isPausedState: androidx.compose.runtime.MutableState<Boolean>,
    private val onQrDetected: (String) -> Unit,
    private val torchEnabled: Boolean,
    ) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        startCameraPreview(
            context, cameraManager, stateHolder, bgHandler,
            isPausedState, onQrDetected, torchEnabled, surface
        )
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}
    /**
     * Returning true tells the TextureView to release the SurfaceTexture itself, so no further
     * frames go to it after destruction.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
