package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

/**
 * Passes the toggle state through as is; repository exceptions reach the caller.
 */
suspend fun updatePrivacySetting(repository: DorvefenRepository, isChecked: Boolean) {
    repository.updatePrivacySettings(enabled = isChecked)
}
