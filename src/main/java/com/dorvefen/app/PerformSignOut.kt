/*
 * Signs the user out and returns the UI to its initial state. The call service is stopped first,
 * then the online status is set to false, and then the repository signs out, all before any state
 * is touched. Nothing is caught, so an exception from those calls propagates and leaves every
 * state as it was.
 */
package com.dorvefen.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.service.DorvefenCallService
import com.dorvefen.app.ui.PookieMapFocus

suspend fun performSignOut(
    context: Context,
    repository: DorvefenRepository,
    isAuthenticatedState: MutableState<Boolean>,
    selectedChatState: MutableState<Chat?>,
    lastOpenedChatState: MutableState<Chat?>,
    activeCallState: MutableState<ActiveCallState?>,
    isAdminPanelOpenState: MutableState<Boolean>,
    isInstaModeOpenState: MutableState<Boolean>,
    isStudyHubOpenState: MutableState<Boolean>,
    isPookieMapOpenState: MutableState<Boolean>,
    pookieMapInitialFocusState: MutableState<PookieMapFocus?>,
    showCommunitiesOverlayState: MutableState<Boolean>,
    showDorvefenAiOverlayState: MutableState<Boolean>,
    showLinkedDevicesSheetState: MutableState<Boolean>,
    currentTabState: MutableIntState
) {
    DorvefenCallService.stop(context)
    repository.updateOnlineStatus(false)
    repository.signOut()
    isAuthenticatedState.value = false
    selectedChatState.value = null
    lastOpenedChatState.value = null
    activeCallState.value = null
    isAdminPanelOpenState.value = false
    isInstaModeOpenState.value = false
    isStudyHubOpenState.value = false
    isPookieMapOpenState.value = false
    pookieMapInitialFocusState.value = null
    showCommunitiesOverlayState.value = false
    showDorvefenAiOverlayState.value = false
    showLinkedDevicesSheetState.value = false
    // Resets the tab to index 0 so that a later sign-in does not reopen the tab left over from
    // this session.
    currentTabState.intValue = 0
}
