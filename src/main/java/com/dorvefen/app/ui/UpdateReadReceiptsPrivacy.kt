/*
 * Passes the chosen read-receipts option to the repository's privacy-settings update.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

suspend fun updateReadReceiptsPrivacy(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(readReceiptsPrivacy = opt)
}
