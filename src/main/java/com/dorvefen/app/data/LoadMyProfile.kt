package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile

/**
 * Fetch the signed-in user's profile.
 */
internal suspend fun DorvefenRepository.loadMyProfile(myUid: String): UserProfile? = getUserProfile(myUid)
