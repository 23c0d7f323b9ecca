package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile

/**
 * Profile fetch for a message recipient, used by [notifyRecipient].
 */
internal suspend fun DorvefenRepository.loadOtherProfile(pId: String): UserProfile? = getUserProfile(pId)
