/*
 * Returns a launch-ready suspend block that saves opt as the read-receipts visibility through the
 * repository.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

import kotlinx.coroutines.CoroutineScope

internal fun ReadReceiptsPrivacyUpdate(
    repository: DorvefenRepository,
    opt: String
): suspend CoroutineScope.() -> Unit {
    return { repository.updatePrivacySettings(readReceiptsVisibility = opt) }
}
