/*
 * Handles a stream of account-deleted flags by ending the signed-in session. A false value does
 * nothing. A true value first stops the call service, then passes this user's id to the
 * repository's deletion logout, and then writes every Compose state holder it was given back to a
 * logged-out default, ending with a message for the user. The caller owns these state holders.
 * This collector only writes to them and never reads them, so a repeated true value runs the same
 * reset again.
 */
package com.dorvefen.app

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.service.DorvefenCallService
import com.dorvefen.app.ui.PookieMapFocus

import kotlinx.coroutines.flow.FlowCollector

class AccountDeletionCollector(private val context: Context, private val repository: DorvefenRepository, private val myUid: String, private val isAuthenticated: MutableState<Boolean>, private val selectedChat: MutableState<Chat?>, private val lastOpenedChat: MutableState<Chat?>, private val activeCall: MutableState<ActiveCallState?>, private val isAdminPanelOpen: MutableState<Boolean>, private val isInstaModeOpen: MutableState<Boolean>, private val isStudyHubOpen: MutableState<Boolean>, private val isPookieMapOpen: MutableState<Boolean>, private val pookieMapInitialFocus: MutableState<PookieMapFocus?>, private val showCommunitiesOverlay: MutableState<Boolean>, private val showDorvefenAiOverlay: MutableState<Boolean>, private val showLinkedDevicesSheet: MutableState<Boolean>, private val bannedAutoLogoutProfile: MutableState<UserProfile?>, private val currentTab: MutableIntState, private val deletedAccountMessage: MutableState<String?>) : FlowCollector<Boolean> {
    override suspend fun emit(isDeleted: Boolean) {
        if (isDeleted) {
            try {
                // Stopping the service is best effort: any exception is swallowed so that the
                // logout and the state reset below still run.
                DorvefenCallService.stop(context)
            } catch (_: Exception) {
            }
            // This suspends before any state is cleared, so the UI keeps its old state until it
            // returns. If it throws, none of the resets below take effect.
            repository.handlePermanentAccountDeletionLogout(myUid)
            isAuthenticated.value = false
            selectedChat.value = null
            lastOpenedChat.value = null
            activeCall.value = null
            isAdminPanelOpen.value = false
            isInstaModeOpen.value = false
            isStudyHubOpen.value = false
            isPookieMapOpen.value = false
            pookieMapInitialFocus.value = null
            showCommunitiesOverlay.value = false
            showDorvefenAiOverlay.value = false
            showLinkedDevicesSheet.value = false
            bannedAutoLogoutProfile.value = null
            currentTab.intValue = 0
            deletedAccountMessage.value = "Your Pookie Chat account was permanently deleted by Admin and removed from this phone. Your old ID can no longer be used — please register a new account."
        }
    }
}
