package com.dorvefen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DonutLarge
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.CallHistoryScreen
import com.dorvefen.app.ui.ChatDetailScreen
import com.dorvefen.app.ui.ChatListScreen
import com.dorvefen.app.ui.ExploreScreen
import com.dorvefen.app.ui.components.PookieCardData

/** The signed-in screen: a tab per area, the open chat over them. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    repository: DorvefenRepository,
    currentTab: MutableIntState,
    selectedChat: MutableState<Chat?>,
    lastOpenedChat: MutableState<Chat?>,
    onSignOut: () -> Unit,
    onStartCall: (UserProfile, String) -> Unit,
    onOpenStudyHub: (() -> Unit)? = null,
    onOpenAi: () -> Unit = {},
    onOpenInsta: (() -> Unit)? = null,
    onOpenSettings: () -> Unit = {},
    onOpenCommunities: () -> Unit = {},
    onOpenPookieMap: () -> Unit = {},
    onOpenShop: () -> Unit = {},
    onOpenPookieMapPin: ((Double, Double, String) -> Unit)? = null,
    onOpenAdminPanel: (() -> Unit)? = null,
    onOpenPookieCard: (PookieCardData) -> Unit = {}
) {
    val openChat: (Chat) -> Unit = { selectedChat.value = it; lastOpenedChat.value = it }
    selectedChat.value?.let { chat ->
        ChatDetailScreen(repository, chat, onBack = { selectedChat.value = null }, onStartCall = onStartCall, onOpenPookieMapPin = onOpenPookieMapPin,
            onOpenPookieCard = onOpenPookieCard)
        return
    }
    Scaffold(
        topBar = {
            var menuOpen by remember { mutableStateOf(false) }
            TopAppBar(title = { Text("Pookie Chat") }, actions = {
                IconButton(onClick = { menuOpen = true }) { Icon(Icons.Filled.MoreVert, contentDescription = "More options") }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    DropdownMenuItem(text = { Text("Settings") }, onClick = { menuOpen = false; onOpenSettings() })
                    onOpenStudyHub?.let { open -> DropdownMenuItem(text = { Text("Study Hub") }, onClick = { menuOpen = false; open() }) }
                    DropdownMenuItem(text = { Text("Pookie AI") }, onClick = { menuOpen = false; onOpenAi() })
                    onOpenInsta?.let { open -> DropdownMenuItem(text = { Text("Insta mode") }, onClick = { menuOpen = false; open() }) }
                    DropdownMenuItem(text = { Text("Communities") }, onClick = { menuOpen = false; onOpenCommunities() })
                    DropdownMenuItem(text = { Text("Pookie Map") }, onClick = { menuOpen = false; onOpenPookieMap() })
                    DropdownMenuItem(text = { Text("Shop") }, onClick = { menuOpen = false; onOpenShop() })
                    onOpenAdminPanel?.let { open -> DropdownMenuItem(text = { Text("Admin Panel") }, onClick = { menuOpen = false; open() }) }
                    DropdownMenuItem(text = { Text("Sign out") }, onClick = { menuOpen = false; onSignOut() })
                }
            })
        },
        bottomBar = {
            NavigationBar {
                NavigationBarItem(
                    selected = currentTab.intValue == 0, onClick = { currentTab.intValue = 0 },
                    icon = { Icon(Icons.Filled.Chat, contentDescription = null) }, label = { Text("Chats") }
                )
                NavigationBarItem(
                    selected = currentTab.intValue == 1, onClick = { currentTab.intValue = 1 },
                    icon = { Icon(Icons.Filled.Explore, contentDescription = null) }, label = { Text("Explore") }
                )
                NavigationBarItem(
                    selected = currentTab.intValue == 2, onClick = { currentTab.intValue = 2 },
                    icon = { Icon(Icons.Filled.DonutLarge, contentDescription = null) }, label = { Text("Updates") }
                )
                NavigationBarItem(
                    selected = currentTab.intValue == 3, onClick = { currentTab.intValue = 3 },
                    icon = { Icon(Icons.Filled.Call, contentDescription = null) }, label = { Text("Calls") }
                )
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (currentTab.intValue) {
                0 -> ChatListScreen(repository, onChatSelected = openChat)
                2 -> com.dorvefen.app.ui.StatusTab(repository)
                3 -> CallHistoryScreen(repository, onStartCall, onNewCallClick = { currentTab.intValue = 1 })
                else -> ExploreScreen(repository, onStartChat = openChat, onStartCall = onStartCall)
            }
        }
    }
}
