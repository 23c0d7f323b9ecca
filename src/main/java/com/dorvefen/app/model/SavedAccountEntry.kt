/*
 * Every field has a default, so an entry can be built with no arguments; savedAtMs defaults to
 * construction-time epoch milliseconds.
 */
package com.dorvefen.app.model

data class SavedAccountEntry(
    val uid: String = "",
    val displayName: String = "",
    val username: String = "",
    val email: String = "",
    val photoUrl: String = "",
    val authMethod: String = "email",
    val savedPassword: String = "",
    val savedAtMs: Long = System.currentTimeMillis()
)
