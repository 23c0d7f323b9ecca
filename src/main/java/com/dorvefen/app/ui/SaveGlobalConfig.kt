/*
 * Builds a new global app configuration from the admin panel's editable state holders and writes
 * it through the repository. The stored config in globalConfig is the base, so any field not held
 * in one of these states keeps its current value. isSavingConfig is only ever set to false here,
 * in both branches, so a saving indicator driven by it ends whatever the outcome. The result is
 * reported as a toast either way.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.google.firebase.Timestamp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.AppGlobalConfig

/**
 * Saves the admin panel's edited global configuration and reports the result with a toast.
 */
internal class SaveGlobalConfig(
    private val repository: DorvefenRepository,
    private val context: Context,
    private val globalConfig: State<AppGlobalConfig>,
    private val appName: MutableState<String>,
    private val appLogoUrl: MutableState<String>,
    private val appTagline: MutableState<String>,
    private val supportWelcomeMessage: MutableState<String>,
    private val supportEmail: MutableState<String>,
    private val isMaintenanceMode: MutableState<Boolean>,
    private val maintenanceMessage: MutableState<String>,
    private val isCallsEnabled: MutableState<Boolean>,
    private val isInstaModeEnabled: MutableState<Boolean>,
    private val isFeedPostsEnabled: MutableState<Boolean>,
    private val isReelsEnabled: MutableState<Boolean>,
    private val isFeedStoriesEnabled: MutableState<Boolean>,
    private val isWebAccessEnabled: MutableState<Boolean>,
    private val isStudyHubEnabled: MutableState<Boolean>,
    private val announcementBanner: MutableState<String>,
    private val isAnnouncementActive: MutableState<Boolean>,
    private val activeBubbleEffect: MutableState<String>,
    private val inviteMessage: MutableState<String>,
    private val inviteBannerUrl: MutableState<String>,
    private val isSavingConfig: MutableState<Boolean>,
) {
    /**
     * A failure in building or saving the config is caught and shown as a toast rather than thrown
     * to the calling coroutine.
     */
    suspend operator fun invoke() {
        try {
            // copy keeps every unlisted field from the loaded config. Only the invite message and
            // banner URL are trimmed, so "  Join us " becomes "Join us" as inviteMessage, while
            // other strings such as appName keep surrounding spaces. updatedAt takes the device's
            // current time.
            val updatedConfig = globalConfig.value.copy(
                appName = appName.value,
                appLogoUrl = appLogoUrl.value,
                appTagline = appTagline.value,
                supportWelcomeMessage = supportWelcomeMessage.value,
                supportEmail = supportEmail.value,
                isMaintenanceMode = isMaintenanceMode.value,
                maintenanceMessage = maintenanceMessage.value,
                isCallsEnabled = isCallsEnabled.value,
                isInstaModeEnabled = isInstaModeEnabled.value,
                isFeedPostsEnabled = isFeedPostsEnabled.value,
                isReelsEnabled = isReelsEnabled.value,
                isFeedStoriesEnabled = isFeedStoriesEnabled.value,
                isWebAccessEnabled = isWebAccessEnabled.value,
                isStudyHubEnabled = isStudyHubEnabled.value,
                announcementBanner = announcementBanner.value,
                isAnnouncementActive = isAnnouncementActive.value,
                activeBubbleEffect = activeBubbleEffect.value,
                inviteMessage = inviteMessage.value.trim(),
                inviteBannerUrl = inviteBannerUrl.value.trim(),
                updatedAt = Timestamp.now()
            )
            // The flag is cleared only after this write returns, so the saving state stays on for
            // the whole round trip.
            repository.updateAppConfig(updatedConfig)
            isSavingConfig.value = false
            Toast.makeText(context, "Global configuration saved & applied!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Cleared here too, so a failed write cannot leave the panel stuck in saving state. A
            // null exception message prints as "null" in the toast.
            isSavingConfig.value = false
            Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
