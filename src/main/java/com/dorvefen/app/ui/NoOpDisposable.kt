/*
 * Effect result whose dispose does nothing, for effects without teardown.
 */
package com.dorvefen.app.ui

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult { override fun dispose() {} }
