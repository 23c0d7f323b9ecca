/*
 * Loads the profile for the stored myUid through the repository's getUserProfile.
 */
package com.dorvefen.app.data

internal class MarkMessagesAsReadMyProfile(
    private val repository: DorvefenRepository,
    private val myUid: String,
) {
    suspend operator fun invoke() = repository.getUserProfile(myUid)
}
