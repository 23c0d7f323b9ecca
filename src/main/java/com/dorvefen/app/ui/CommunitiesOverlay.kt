/*
 * Shows the user's communities with a box for joining one, and switches to a single community's
 * detail when a row is tapped or a join succeeds. The selected community is looked up again from
 * the collected flow on every recomposition, so if it leaves the flow the screen falls back to the
 * list. The system back button and the toolbar arrow first clear the selection, and only then
 * leave through onBack. The detail gets joinAndOpen as its chat callback, and it reloads its
 * groups whenever the community's linked group ids change.
 */
package com.dorvefen.app.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Community
import com.dorvefen.app.ui.components.InviteLinkDialog
import com.dorvefen.app.util.QrCodeHelper
import kotlinx.coroutines.launch

/** My communities, joining one by id or code, and a community's groups; a tapped group is joined and opened. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommunitiesOverlay(repository: DorvefenRepository, onOpenChat: (Chat) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps the same flow reference across recompositions, so collectAsState does not
    // resubscribe. The list starts empty until the first emission.
    val communities by remember { repository.communitiesFlow }.collectAsState(initial = emptyList())
    var selectedId by remember { mutableStateOf<String?>(null) }
    // This is derived on each recomposition rather than stored. The detail therefore always shows
    // the latest copy of the community, and an id no longer in the list gives null, which shows
    // the list view again.
    val selected = communities.firstOrNull { it.id == selectedId }
    var code by remember { mutableStateOf("") }
    // Both back paths share this lambda. With a community open it only clears the selection;
    // otherwise it leaves the overlay.
    val back = { if (selected != null) selectedId = null else onBack() }
    BackHandler(onBack = back)
    // A group row's tap: joins the group where I'm not in it yet, then opens it.
    val joinAndOpen: (Chat) -> Unit = { grp ->
        scope.launch {
            // The repository returns a pair. A null chat means there is nothing to open yet, and
            // msg is shown instead.
            val (chat, msg) = repository.requestOrJoinGroup(grp.id)
            if (chat == null) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() else onOpenChat(chat)
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text(selected?.name ?: "Communities") }, navigationIcon = {
            IconButton(onClick = back) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
        })
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().padding(horizontal = 12.dp)) {
            if (selected != null) {
                // The onBack handed to the detail only clears the selection, so leaving a
                // community keeps the user inside this overlay.
                CommunityDetail(repository, selected, joinAndOpen, onBack = { selectedId = null })
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = { Text("Community ID or invite code") }, singleLine = true)
                    Button(onClick = {
                        scope.launch {
                            // The code is passed as typed, without trimming. The repository's
                            // message is toasted whether or not the join worked.
                            val (joined, msg) = repository.joinCommunityByIdOrCode(code)
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            // On success the field is cleared and the joined id is selected. The
                            // detail appears only once the flow contains that id; until then
                            // selected stays null and the list remains.
                            joined?.let { code = ""; selectedId = it.id }
                        }
                    }) { Text("Join") }
                }
                // The note sits above the LazyColumn, which is still composed, empty, below it.
                if (communities.isEmpty()) Text("No communities yet", Modifier.padding(16.dp))
                LazyColumn(Modifier.fillMaxSize()) {
                    // Rows are keyed by id, so each row keeps its identity when the flow reorders
                    // or updates the list.
                    items(communities, key = { it.id }) { c ->
                        Column(Modifier.fillMaxWidth().clickable { selectedId = c.id }.padding(vertical = 10.dp)) {
                            Text(c.name, fontWeight = FontWeight.SemiBold)
                            Text("${c.linkedGroupIds.size} groups · ${c.memberIds.size} members")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shows one community's description, its linked groups, an invite link for admins and a leave
 * button. Admin rights are checked on each recomposition by looking for the current user id in
 * adminIds. Each group row's click is an OpenChatAction built from the callback passed in.
 */
@Composable
private fun CommunityDetail(repository: DorvefenRepository, community: Community, onOpenChat: (Chat) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isAdmin = repository.currentUserId in community.adminIds
    var showInvite by remember { mutableStateOf(false) }
    // produceState starts from an empty list and reruns its loader whenever linkedGroupIds
    // changes, since that list is its only key.
    val groups by produceState(emptyList<Chat>(), community.linkedGroupIds) {
        // If loading throws, the list is set to empty rather than letting the exception escape the
        // composition.
        value = try { repository.getCommunityGroups(community) } catch (_: Exception) { emptyList() }
    }
    Column(Modifier.fillMaxSize()) {
        if (community.description.isNotBlank()) Text(community.description, Modifier.padding(vertical = 8.dp))
        // weight(1f) gives the list only the space that is left, so the buttons below always stay
        // on screen.
        LazyColumn(Modifier.weight(1f)) {
            items(groups, key = { it.id }) { grp ->
                Column(Modifier.fillMaxWidth().clickable(onClick = OpenChatAction(onOpenChat, grp))) {
                    with(GroupRowContent(grp, isAdmin, scope, repository, community, context)) { Content() }
                }
            }
        }
        if (isAdmin) TextButton(onClick = { showInvite = true }) { Text("Invite via link") }
        // Leaving runs in this composable's scope. It is given the caller's onBack, which clears
        // the selection.
        TextButton(onClick = { scope.launch { leaveCommunityAction(repository, community, context, onBack) } }) { Text("Leave community") }
    }
    // The QR payload and the web link are both built from the same id and invite code. Dismissing
    // the dialog only resets showInvite.
    if (showInvite) InviteLinkDialog("Invite to ${community.name}", QrCodeHelper.buildCommunityInvitePayload(community.id, community.inviteCode),
        QrCodeHelper.buildCommunityInviteWebLink(community.id, community.inviteCode)) { showInvite = false }
}
