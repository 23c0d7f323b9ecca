package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

/**
 * Same call as updatePrivacyFirstField, with opt passed unchecked as lastSeenPrivacy.
 */
suspend fun updatePrivacyFirstFieldAlt(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(lastSeenPrivacy = opt)
}
