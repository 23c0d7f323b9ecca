/*
 * Collects string keys and, only for the key "desktop_mode", re-reads the desktop preview flag
 * from the repository into shared state. All other keys and null are ignored.
 */
package com.dorvefen.app

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository

import kotlinx.coroutines.flow.FlowCollector

class DesktopPreviewCollector(private val repository: DorvefenRepository, private val desktopPreviewEnabled: MutableState<Boolean>) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value == "desktop_mode") {
            desktopPreviewEnabled.value = repository.isDesktopPreviewEnabled()
        }
    }
}
