/*
 * Holds the fields shown on a user's card and converts them between a UserProfile, a JSON string
 * and display strings. fromUser copies a profile and normalizes its username and tier. toJson
 * writes the card out, and fromJson reads it back, filling absent keys from an optional fallback
 * profile. A QR payload is built with QrCodeHelper whenever no qrUrl is stored.
 */
package com.dorvefen.app.ui.components

import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.QrCodeHelper
import org.json.JSONObject

data class PookieCardData(
    val userId: String = "",
    val displayName: String = "",
    val username: String = "",
    val photoUrl: String = "",
    val dob: String = "",
    val cardType: String = PookieCardTier.GOLDEN.key,
    val isVerified: Boolean = false,
    val qrUrl: String = ""
) {
    /**
     * Uses the stored qrUrl unless it is blank; otherwise builds a payload from userId and
     * username.
     */
    fun resolvedQrUrl(): String {
        return qrUrl.ifBlank { QrCodeHelper.buildUserQrPayload(userId, username) }
    }

    fun resolvedHandle(): String {
        val clean = username.trim().removePrefix("@")
        return when {
            clean.isNotEmpty() -> "@$clean"
            else -> "@user_${userId.take(6).ifEmpty { "pookie" }}"
        }
    }

    fun toJson(compactForMessage: Boolean = true): String {
        // When compactForMessage is true, a photoUrl longer than 18,000 characters is written as
        // empty; pass false to keep it.
        val safePhoto = if (compactForMessage && photoUrl.length > 18_000) "" else photoUrl
        return JSONObject().apply {
            put("userId", userId)
            put("displayName", displayName)
            put("username", username.trim().removePrefix("@"))
            put("photoUrl", safePhoto)
            put("dob", dob.trim())
            // Normalizes the tier key, so "ruby" is written as "RUBY" and an unknown key is
            // written as "GOLDEN".
            put("cardType", PookieCardTier.fromKey(cardType).key)
            put("isVerified", isVerified)
            // Writes the resolved value, so a blank qrUrl is replaced by a built payload.
            put("qrUrl", resolvedQrUrl())
        }.toString()
    }

    companion object {
        /**
         * Blank display names become "Pookie User", admins count as verified even when isVerified
         * is false, and qrUrl is always rebuilt from the profile.
         */
        fun fromUser(user: UserProfile): PookieCardData {
            return PookieCardData(
                userId = user.id,
                displayName = user.displayName.ifBlank { "Pookie User" },
                username = user.username.trim().removePrefix("@"),
                photoUrl = user.photoUrl,
                dob = user.dob.trim(),
                cardType = PookieCardTier.fromKey(user.pookieCardType).key,
                isVerified = user.isVerified || user.isAdmin,
                qrUrl = QrCodeHelper.buildUserQrPayload(user.id, user.username)
            )
        }

        fun fromJson(raw: String, fallbackUser: UserProfile? = null): PookieCardData {
            // Blank input skips parsing and returns the fallback profile's card, or an all-default
            // card when there is no fallback.
            if (raw.isBlank()) return fallbackUser?.let { fromUser(it) } ?: PookieCardData()
            return try {
                val json = JSONObject(raw)
                // Reads "userId" first, then the "uid" key, then the fallback's id.
                val id = json.optString("userId", "").ifBlank {
                    json.optString("uid", fallbackUser?.id.orEmpty())
                }
                // The fallback applies only when the key is absent; a key that is present but
                // empty stays empty, whereas photoUrl, displayName and qrUrl also replace blank
                // values.
                val username = json.optString("username", fallbackUser?.username.orEmpty())
                    .trim().removePrefix("@")
                val photo = json.optString("photoUrl", "").ifBlank { fallbackUser?.photoUrl.orEmpty() }
                PookieCardData(
                    userId = id,
                    displayName = json.optString("displayName", fallbackUser?.displayName ?: "Pookie User")
                        .ifBlank { "Pookie User" },
                    username = username,
                    photoUrl = photo,
                    dob = json.optString("dob", fallbackUser?.dob.orEmpty()),
                    cardType = PookieCardTier.fromKey(
                        json.optString("cardType", fallbackUser?.pookieCardType ?: PookieCardTier.GOLDEN.key)
                    ).key,
                    isVerified = json.optBoolean("isVerified", fallbackUser?.isVerified == true),
                    qrUrl = json.optString("qrUrl", "").ifBlank {
                        QrCodeHelper.buildUserQrPayload(id, username)
                    }
                )
            } catch (e: Exception) {
                // Any parse failure, such as malformed JSON, falls back in the same way as blank
                // input.
                fallbackUser?.let { fromUser(it) } ?: PookieCardData()
            }
        }
    }
}
