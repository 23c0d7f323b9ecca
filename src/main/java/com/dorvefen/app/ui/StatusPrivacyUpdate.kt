/*
 * Returns a launch-ready suspend block that saves opt as the status visibility through the
 * repository.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

import kotlinx.coroutines.CoroutineScope

internal fun StatusPrivacyUpdate(
    repository: DorvefenRepository,
    opt: String
): suspend CoroutineScope.() -> Unit {
    return { repository.updatePrivacySettings(statusVisibility = opt) }
}
