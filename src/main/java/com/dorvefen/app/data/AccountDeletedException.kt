package com.dorvefen.app.data

/**
 * Thrown when the account was permanently deleted by the admin; the old ID
 * cannot be used again and a new account has to be registered.
 */
class AccountDeletedException(
    val deletedUid: String = "",
    message: String = "This Pookie Chat account was permanently deleted by the Admin. " +
            "Your old ID can no longer be used — please register a new account."
) : Exception(message)
