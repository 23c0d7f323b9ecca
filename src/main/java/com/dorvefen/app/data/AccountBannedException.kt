package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile

/**
 * Thrown when the admin has banned the account.
 */
class AccountBannedException(
    val userProfile: UserProfile,
    message: String = "Your Pookie Chat account has been banned by the Admin."
) : Exception(message)
