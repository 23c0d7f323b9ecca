/*
 * Forwards the read receipts switch to the repository's privacy settings, and any exception
 * reaches the caller.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

suspend fun updateReadReceiptsEnabled(repository: DorvefenRepository, isChecked: Boolean) {
    repository.updatePrivacySettings(enabled = isChecked)
}
