/*
 * Passes the chosen last-seen option to the repository's privacy-settings update.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

suspend fun updateLastSeenPrivacy(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(lastSeenPrivacy = opt)
}
