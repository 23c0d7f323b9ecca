package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

/**
 * Same call as updatePrivacyThirdField, with opt passed unchecked as readReceiptsPrivacy.
 */
suspend fun updatePrivacyThirdFieldAlt(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(readReceiptsPrivacy = opt)
}
