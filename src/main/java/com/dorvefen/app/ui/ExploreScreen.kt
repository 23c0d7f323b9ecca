/*
 * Builds a user search list. The query is trimmed and stripped of one leading @, then used to
 * filter the directory flow by display name or username. A debounced server lookup by exact
 * username can add one more match at the top, and users found both ways are merged by id. Each
 * result opens a profile dialog, starts a direct chat, or, when onStartCall is given, starts a
 * voice or video call. After the results come fixed items for the support chat, the updates chat
 * and a further card.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.ui.components.UserAvatar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The explore tab: user search (names from the directory, an exact @username from the server),
 * the official support and updates chats, and a profile with a Message button. [onStartCall]
 * adds the call buttons where a call screen is at hand.
 */
@Composable
fun ExploreScreen(repository: DorvefenRepository, onStartChat: (Chat) -> Unit, onStartCall: ((UserProfile, String) -> Unit)? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This is kept as a MutableState object, not a delegate, so the same flag can be handed to
    // StartChatClick.
    val isOpeningChat = remember { mutableStateOf(false) }
    val users by repository.allUsersFlow.collectAsState(initial = emptyList())
    var query by remember { mutableStateOf("") }
    var usernameMatch by remember { mutableStateOf<UserProfile?>(null) }
    var profileShown by remember { mutableStateOf<UserProfile?>(null) }
    // For example, "  @ann " trims to "@ann" and then becomes "ann". Only one leading @ is
    // removed.
    val q = query.trim().removePrefix("@")
    // Keyed on q, so each change cancels the running effect, along with its delay, and starts a
    // new one. This makes the 300 ms wait act as a debounce.
    LaunchedEffect(q) {
        // The match is cleared first, so a result for an old query never shows beside a new one.
        usernameMatch = null
        // Queries under 3 characters skip the server lookup. The directory filter below still runs
        // for them.
        if (q.length < 3) return@LaunchedEffect
        delay(300)
        // The server match is dropped when it is my own account.
        usernameMatch = repository.findUserByUsername(q)?.takeIf { it.id != repository.currentUserId }
    }
    // The username match is listed first, and distinctBy keeps the first of each id, so a user
    // found both ways appears once, at the top. An empty q gives no results at all, not the whole
    // directory.
    val results = if (q.isEmpty()) emptyList() else (listOfNotNull(usernameMatch) +
        users.filter { it.displayName.contains(q, ignoreCase = true) || it.username.contains(q, ignoreCase = true) }).distinctBy { it.id }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().padding(vertical = 8.dp),
                placeholder = searchPlaceholder, leadingIcon = searchIcon, singleLine = true)
        }
        // The not-found note needs a non-empty q, so an empty query shows only the fixed items.
        if (q.isNotEmpty() && results.isEmpty()) item { Text("No Pookie Chat user found", Modifier.padding(8.dp), color = Color.Gray) }
        items(results, key = { it.id }) { user ->
            Row(Modifier.fillMaxWidth().clickable { profileShown = user }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(user.photoUrl, user.displayName, 44.dp)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(user.displayName, fontWeight = FontWeight.Bold)
                    Text("@${user.username}", color = Color.Gray)
                }
                IconButton(onClick = StartChatClick(scope, isOpeningChat, repository, user, onStartChat, context), content = chatIcon)
                // Call buttons appear only when a handler is supplied. The second argument is the
                // call type string, "voice" or "video".
                if (onStartCall != null) {
                    IconButton(onClick = { onStartCall(user, "voice") }, content = callIcon)
                    IconButton(onClick = { onStartCall(user, "video") }, content = videocallIcon)
                }
            }
        }
        item(content = officialAccountsLabel)
        item {
            // OpenSupportChat(...) builds a callable, and the trailing () runs it right away
            // inside the launched coroutine. The updates card below works the same way.
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { scope.launch { OpenSupportChat(repository, onStartChat, context)() } },
                shape = RoundedCornerShape(16.dp)) {
                ListItem(headlineContent = { Text("Pookie Chat Support") }, supportingContent = { Text("Official 24/7 Support") }, leadingContent = supportChatIcon)
            }
        }
        item {
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { scope.launch { OpenUpdatesChat(repository, onStartChat, context)() } },
                shape = RoundedCornerShape(16.dp), content = announcementsCard)
        }
        item(content = secureCardItem)
    }

    // The dialog exists exactly while profileShown is non-null. Message closes it from the
    // callback given to openDirectChat, just before onStartChat is called with the chat.
    profileShown?.let { profile ->
        AlertDialog(
            onDismissRequest = { profileShown = null },
            icon = { UserAvatar(profile.photoUrl, profile.displayName, 72.dp) },
            title = { Text(profile.displayName) },
            text = { Text("@${profile.username}\n${profile.about}") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { openDirectChat(repository, profile, { chat -> profileShown = null; onStartChat(chat) }, context) }
                }) { Text("Message") }
            },
            dismissButton = { TextButton(onClick = { profileShown = null }) { Text("Close") } }
        )
    }
}
