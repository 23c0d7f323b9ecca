package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

/**
 * Same call as updateLastSeenPrivacy, with opt passed unchecked as lastSeenPrivacy.
 */
suspend fun updateLastSeenPrivacyAlt(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(lastSeenPrivacy = opt)
}
