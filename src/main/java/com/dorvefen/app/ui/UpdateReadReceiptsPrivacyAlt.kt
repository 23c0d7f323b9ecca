package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

/**
 * Same call as updateReadReceiptsPrivacy, with opt passed unchecked as readReceiptsPrivacy.
 */
suspend fun updateReadReceiptsPrivacyAlt(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(readReceiptsPrivacy = opt)
}
