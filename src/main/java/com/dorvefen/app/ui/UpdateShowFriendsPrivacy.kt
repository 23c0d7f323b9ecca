/*
 * Passes the chosen show-friends option to the repository's privacy-settings update.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.data.DorvefenRepository

suspend fun updateShowFriendsPrivacy(repository: DorvefenRepository, opt: String) {
    repository.updatePrivacySettings(showFriendsPrivacy = opt)
}
