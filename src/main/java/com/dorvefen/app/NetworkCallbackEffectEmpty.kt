/*
 * Disposal handle with nothing to undo; dispose does nothing.
 */
package com.dorvefen.app

import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackEffectEmpty : DisposableEffectResult {
    override fun dispose() {
    }
}
