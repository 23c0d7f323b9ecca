/*
 * Keeps per-install device data and a short list of remembered sign-in accounts in one private
 * SharedPreferences file. The device id and session token are random hex strings created on
 * request and written with commit, so they are on disk before the call returns. Saved accounts are
 * stored as one JSON array string. Every change reads the whole list through getSavedAccounts,
 * edits it in memory and rewrites it through persistAccounts. Passwords inside that array are
 * sealed with an AES-GCM key held in the Android keystore, so reading and writing passwords both
 * depend on getOrCreateAesKey succeeding.
 */
package com.dorvefen.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dorvefen.app.model.SavedAccountEntry
import java.security.KeyStore
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class SavedAccountStore(private val context: Context) {
    companion object {
        private const val PREFS_NAME = "dorvefen_device_and_accounts"
        private const val KEY_DEVICE_ID = "device_installation_id"
        private const val KEY_DEVICE_SESSION_TOKEN = "device_session_token"
        private const val KEY_DESKTOP_PREVIEW = "desktop_preview_mode"
        private const val KEY_SAVED_ACCOUNTS = "saved_accounts_json"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEYSTORE_ALIAS = "dorvefen_saved_acct_aes_v1"
        private const val AES_TRANSFORMATION = "AES/GCM/NoPadding"

        // Folds googlemail.com into gmail.com and strips dots and '+' suffixes from Gmail local parts.
        internal fun normalizeCanonicalEmail(rawEmail: String): String {
            val clean = rawEmail.trim().lowercase(Locale.ROOT)
            val atIdx = clean.indexOf('@')
            if (atIdx <= 0) return clean
            var local = clean.substring(0, atIdx)
            var domain = clean.substring(atIdx + 1)
            if (domain == "googlemail.com") domain = "gmail.com"
            if (domain == "gmail.com") {
                val plusIdx = local.indexOf('+')
                if (plusIdx >= 0) local = local.substring(0, plusIdx)
                local = local.replace(".", "")
            }
            return "$local@$domain"
        }
    }

    /**
     * Opened on first use from the application context, and every method below shares this one
     * file.
     */
    private val prefs by lazy {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getOrCreateDeviceId(): String {
        // A stored id that is blank after trimming counts as missing and is replaced.
        val existing = prefs.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        if (existing.isNotEmpty()) return existing
        // 'ph_' plus the first 16 hex digits of a random UUID, 19 characters in all.
        val created = "ph_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        prefs.edit().putString(KEY_DEVICE_ID, created).commit()
        return created
    }

    fun getDeviceDisplayName(): String {
        val mfg = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // Example: maker 'maker' with model 'Maker 5' gives 'Maker 5', since the model already
        // starts with the maker ignoring case; maker 'maker' with model 'x5' gives 'maker x5',
        // which becomes 'Maker x5' below.
        val combined = when {
            model.isEmpty() -> "Android Phone"
            mfg.isEmpty() || model.startsWith(mfg, ignoreCase = true) -> model
            else -> "$mfg $model"
        }
        // Only the first character is titlecased; the rest keeps its case.
        return combined.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    fun getSavedSessionToken(): String = prefs.getString(KEY_DEVICE_SESSION_TOKEN, null).orEmpty()

    fun createAndPersistSessionToken(): String {
        // 20 hex digits from a random UUID; each call overwrites any earlier token.
        val token = UUID.randomUUID().toString().replace("-", "").take(20)
        prefs.edit().putString(KEY_DEVICE_SESSION_TOKEN, token).commit()
        return token
    }

    fun clearSessionToken() {
        prefs.edit().remove(KEY_DEVICE_SESSION_TOKEN).commit()
    }

    fun isDesktopPreviewEnabled(): Boolean = prefs.getBoolean(KEY_DESKTOP_PREVIEW, false)

    fun setDesktopPreviewEnabled(enabled: Boolean) {
        // Unlike the commit used elsewhere, apply writes to disk in the background, though a read
        // right after already sees the new value.
        prefs.edit().putBoolean(KEY_DESKTOP_PREVIEW, enabled).apply()
    }

    fun getSavedAccounts(): List<SavedAccountEntry> {
        val raw = prefs.getString(KEY_SAVED_ACCOUNTS, null)?.trim().orEmpty()
        if (raw.isEmpty()) return emptyList()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull { index ->
                val obj = arr.optJSONObject(index) ?: return@mapNotNull null
                val uid = obj.optString("uid", "")
                if (uid.isBlank()) return@mapNotNull null
                val encPwd = obj.optString("savedPasswordEnc", "")
                // A password that cannot be decrypted reads as '', and the next persistAccounts
                // then writes it back empty.
                val pwd = if (encPwd.isNotBlank()) decryptString(encPwd) else ""
                SavedAccountEntry(
                    uid = uid,
                    displayName = obj.optString("displayName", ""),
                    username = obj.optString("username", ""),
                    email = obj.optString("email", ""),
                    photoUrl = obj.optString("photoUrl", ""),
                    authMethod = obj.optString("authMethod", "email"),
                    savedPassword = pwd,
                    savedAtMs = obj.optLong("savedAtMs", System.currentTimeMillis())
                )
            }.sortedByDescending { it.savedAtMs }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun saveAccount(entry: SavedAccountEntry) {
        if (entry.uid.isBlank()) return
        // An older entry is replaced if it has the same uid or, when the new email is not blank,
        // the same email ignoring case.
        val current = getSavedAccounts().filterNot {
            it.uid == entry.uid || (entry.email.isNotBlank() && it.email.equals(entry.email, ignoreCase = true))
        }
        // The new entry goes first, stamped with the current time. Because getSavedAccounts
        // returned the rest newest first, take(10) drops the oldest entries beyond ten.
        val updated = listOf(entry.copy(savedAtMs = System.currentTimeMillis())) + current
        persistAccounts(updated.take(10))
    }

    fun removeSavedAccount(uid: String) {
        if (uid.isBlank()) return
        persistAccounts(getSavedAccounts().filterNot { it.uid == uid })
    }

    fun removeSavedAccountsMatching(
        uid: String = "",
        email: String = "",
        canonicalEmail: String = "",
        username: String = ""
    ) {
        val cleanUid = uid.trim()
        val cleanEmail = email.trim().lowercase(Locale.ROOT)
        val cleanCanon = canonicalEmail.trim().lowercase(Locale.ROOT).ifBlank { normalizeCanonicalEmail(cleanEmail) }
        val cleanUname = username.trim().lowercase(Locale.ROOT).removePrefix("@")
        // With every criterion empty there is nothing to match, so it returns without touching
        // storage.
        if (cleanUid.isEmpty() && cleanEmail.isEmpty() && cleanCanon.isEmpty() && cleanUname.isEmpty()) return
        val current = getSavedAccounts()
        val filtered = current.filter {
            val uidMatch = cleanUid.isNotEmpty() && it.uid == cleanUid
            val emailMatch = cleanEmail.isNotEmpty() && it.email.trim().lowercase(Locale.ROOT) == cleanEmail
            val canonMatch = cleanCanon.isNotEmpty() && it.email.isNotBlank() && normalizeCanonicalEmail(it.email) == cleanCanon
            val unameMatch = cleanUname.isNotEmpty() && it.username.trim().lowercase(Locale.ROOT).removePrefix("@") == cleanUname
            // Keeps only entries that match none of the given fields; an empty criterion never
            // matches.
            !(uidMatch || emailMatch || canonMatch || unameMatch)
        }
        // Rewrites storage only when something was actually removed.
        if (filtered.size != current.size) {
            persistAccounts(filtered)
        }
    }

    fun clearAllSavedAccounts() {
        prefs.edit().remove(KEY_SAVED_ACCOUNTS).commit()
    }

    private fun persistAccounts(list: List<SavedAccountEntry>) {
        val arr = JSONArray()
        list.forEach { entry ->
            val encPwd = if (entry.savedPassword.isNotEmpty()) encryptString(entry.savedPassword) else ""
            arr.put(JSONObject().apply {
                put("uid", entry.uid)
                put("displayName", entry.displayName)
                put("username", entry.username)
                put("email", entry.email)
                put("photoUrl", entry.photoUrl)
                put("authMethod", entry.authMethod)
                put("savedPasswordEnc", encPwd)
                put("savedAtMs", entry.savedAtMs)
            })
        }
        prefs.edit().putString(KEY_SAVED_ACCOUNTS, arr.toString()).commit()
    }

    /**
     * Returns the keystore AES key under the fixed alias, generating a 256-bit GCM key with no
     * padding the first time. Any keystore error yields null, which callers treat as having no
     * key.
     */
    private fun getOrCreateAesKey(): SecretKey? {
        return try {
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            (keyStore.getKey(KEYSTORE_ALIAS, null) as? SecretKey) ?: run {
                val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
                val spec = KeyGenParameterSpec.Builder(
                    KEYSTORE_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build()
                generator.init(spec)
                generator.generateKey()
            }
        } catch (_: Exception) {
            null
        }
    }

    // Without the keystore key or cipher the password is not stored at all (""), never as plain
    // Base64. Older "b64:" values are still read by decryptString.
    private fun encryptString(plain: String): String {
        val key = getOrCreateAesKey() ?: return ""
        return try {
            val cipher = Cipher.getInstance(AES_TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // The cipher picks the IV on init. It is stored beside the ciphertext because
            // decryption needs the same IV.
            val iv = cipher.iv
            val encrypted = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
            val ivB64 = Base64.encodeToString(iv, Base64.NO_WRAP)
            val ctB64 = Base64.encodeToString(encrypted, Base64.NO_WRAP)
            "gcm:$ivB64:$ctB64"
        } catch (_: Exception) {
            ""
        }
    }

    private fun decryptString(encoded: String): String {
        if (encoded.isBlank()) return ""
        if (encoded.startsWith("b64:")) {
            return try {
                String(Base64.decode(encoded.removePrefix("b64:"), Base64.NO_WRAP), Charsets.UTF_8)
            } catch (_: Exception) {
                ""
            }
        }
        if (encoded.startsWith("gcm:")) {
            return try {
                // Base64 output never contains ':', so a split with limit 3 gives the prefix, the
                // IV and the ciphertext.
                val parts = encoded.split(":", limit = 3)
                if (parts.size != 3) return ""
                val iv = Base64.decode(parts[1], Base64.NO_WRAP)
                val ct = Base64.decode(parts[2], Base64.NO_WRAP)
                val key = getOrCreateAesKey() ?: return ""
                val cipher = Cipher.getInstance(AES_TRANSFORMATION)
                // GCM checks the 128-bit tag in doFinal; altered data or a different key throws,
                // and the value reads as ''.
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
                val plainBytes = cipher.doFinal(ct)
                String(plainBytes, Charsets.UTF_8)
            } catch (_: Exception) {
                ""
            }
        }
        // A value with any other prefix is treated as having no saved password.
        return ""
    }
}
