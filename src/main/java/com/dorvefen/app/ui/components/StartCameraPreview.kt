package com.dorvefen.app.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import androidx.compose.runtime.MutableState
import com.dorvefen.app.util.QrCodeHelper

/** Opens the back camera into [stateHolder]: a preview on [surface] and a YUV reader that decodes QR codes. */
@SuppressLint("MissingPermission")
fun startCameraPreview(
    context: Context,
    cameraManager: CameraManager,
    stateHolder: CameraStateHolder,
    bgHandler: Handler,
    isPausedState: MutableState<Boolean>,
    onQrDetected: (String) -> Unit,
    torchEnabled: Boolean,
    surface: SurfaceTexture
) {
    try {
        val cameraId = cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } ?: cameraManager.cameraIdList.firstOrNull() ?: return
        surface.setDefaultBufferSize(1280, 720)
        val previewSurface = Surface(surface)
        val reader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2)
        stateHolder.previewSurface = previewSurface
        stateHolder.imageReader = reader
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            try {
                val now = System.currentTimeMillis()
                if (isPausedState.value || now - stateHolder.lastDecodeMs < 350L) return@setOnImageAvailableListener
                stateHolder.lastDecodeMs = now
                val plane = image.planes[0]
                val w = image.width
                val h = image.height
                val y = ByteArray(w * h)
                val buf = plane.buffer
                for (row in 0 until h) {
                    buf.position(row * plane.rowStride)
                    buf.get(y, row * w, w)
                }
                QrCodeHelper.decodeQrFromYuv(y, w, h)?.let(onQrDetected)
            } catch (_: Exception) {
            } finally {
                image.close()
            }
        }, bgHandler)
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                stateHolder.cameraDevice = camera
                try {
                    val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                        addTarget(previewSurface)
                        addTarget(reader.surface)
                        set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                        set(CaptureRequest.FLASH_MODE, if (torchEnabled) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
                    }
                    stateHolder.previewBuilder = builder
                    @Suppress("DEPRECATION")
                    camera.createCaptureSession(listOf(previewSurface, reader.surface), PreviewSessionCallback(stateHolder, builder, bgHandler), bgHandler)
                } catch (_: Exception) {
                }
            }

            override fun onDisconnected(camera: CameraDevice) = camera.close()

            override fun onError(camera: CameraDevice, error: Int) = camera.close()
        }, bgHandler)
    } catch (_: Exception) {
    }
}
