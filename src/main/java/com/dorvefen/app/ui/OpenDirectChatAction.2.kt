package com.dorvefen.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlinx.coroutines.CoroutineScope

fun openDirectChatAction(scope: CoroutineScope, isOpeningChatDelegate: MutableState<Boolean>, repository: DorvefenRepository, onChatSelected: (Chat) -> Unit, context: Context, showNewChatSheetDelegate: MutableState<Boolean>, user: UserProfile) {
    // Passes every argument through in order, adding only the final flag, which is always true
    // here.
    openDirectChat(scope, isOpeningChatDelegate, repository, onChatSelected, context, showNewChatSheetDelegate, user, true)
}
