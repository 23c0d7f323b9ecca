package com.dorvefen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat

/**
 * The root composable: holds the app-wide states and shows the screen that fits them.
 */
@Composable
fun DorvefenApp(repository: DorvefenRepository) {
    val isAuthenticated = remember { mutableStateOf(repository.isLoggedIn) }
    val currentTab = remember { mutableIntStateOf(0) }
    val selectedChat = remember { mutableStateOf<Chat?>(null) }
    val lastOpenedChat = remember { mutableStateOf<Chat?>(null) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (!isAuthenticated.value) {
            Box(Modifier.fillMaxSize()) { Text("Pookie Chat") }
        } else {
            MainScreen(repository, currentTab, selectedChat, lastOpenedChat)
        }
    }
}
