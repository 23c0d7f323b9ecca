/*
 * Loads the profile for the stored peerId through the repository's getUserProfile.
 */
package com.dorvefen.app.data

internal class MarkMessagesAsReadPeerProfile(
    private val repository: DorvefenRepository,
    private val peerId: String,
) {
    suspend operator fun invoke() = repository.getUserProfile(peerId)
}
