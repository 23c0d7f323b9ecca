/*
 * Tears down the camera objects when the Compose effect is disposed: session, then device, preview
 * surface and image reader, and finally the background handler thread. Each step has its own try,
 * so one failure does not skip the rest.
 */
package com.dorvefen.app.ui.components

import android.os.HandlerThread
import androidx.compose.runtime.DisposableEffectResult

class CameraDisposableEffect(
    private val stateHolder: CameraStateHolder,
    private val thread     : HandlerThread,
) : DisposableEffectResult {
    override fun dispose() {
        try { stateHolder.captureSession?.close() } catch (e: Exception) {}
        try { stateHolder.cameraDevice?.close()   } catch (e: Exception) {}
        try { stateHolder.previewSurface?.release() } catch (e: Exception) {}
        try { stateHolder.imageReader?.close()    } catch (e: Exception) {}
        // quitSafely lets messages already queued on the thread run before its looper stops.
        try { thread.quitSafely() } catch (e: Exception) {}
    }
}
