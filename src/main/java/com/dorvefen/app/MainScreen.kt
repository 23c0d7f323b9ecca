package com.dorvefen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/** The signed-in screen: a tab per area, the open chat over them. */
@Composable
fun MainScreen(
    repository: DorvefenRepository,
    currentTab: MutableIntState,
    selectedChat: MutableState<Chat?>,
    lastOpenedChat: MutableState<Chat?>
) {
    Scaffold(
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
            }
        }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (currentTab.intValue) {
                0 -> Text("Chats")
                else -> Text("Explore")
            }
        }
    }
}
