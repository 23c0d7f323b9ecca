/*
 * Renders one group chat as a card in an admin panel: a header with avatar, name and member and
 * admin counts, then two switches for the group's admin-only permissions. Both switches take their
 * state from the chat passed in and send changes through the repository on the given coroutine
 * scope, so the card keeps no state of its own. Each write sends both permission flags together.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.DorvefenRed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the chat snapshot, scope, repository and context that the composable content reads; the
 * switches show a changed setting only when a new chat value is supplied.
 */
internal class AdminPanelGroupCard(
    private val chat: Chat,
    private val scope: CoroutineScope,
    private val repository: DorvefenRepository,
    private val context: Context,
) {
    /**
     * Declared on ColumnScope so callers place it inside a column; the card lays out its own
     * padded column within it.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                UserAvatar(chat.groupPhotoUrl, chat.groupName, 44.dp)
                Spacer(Modifier.width(12.dp))
                // Weight 1 gives the name and counts the width left between the avatar and the
                // info button.
                Column(Modifier.weight(1f)) {
                    // A group with an empty name is shown as "Group".
                    Text(chat.groupName.ifEmpty { "Group" }, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    // Counts are list sizes, so 12 participant ids and 3 admin ids read "12
                    // members • 3 admins".
                    Text("${chat.participantIds.size} members • ${chat.groupAdminIds.size} admins", color = Color.Gray, fontSize = 12.sp)
                }
                IconButton(onClick = { Toast.makeText(context, "Group info", Toast.LENGTH_SHORT).show() }) { Icon(Icons.Filled.Info, "Info") }
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider()
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Only Admins Can Send Messages", fontSize = 12.sp)
                // Sends the new message flag with the edit-info flag unchanged from the snapshot,
                // then shows a toast after the repository call returns.
                Switch(
                    checked = chat.onlyAdminsCanMessage,
                    onCheckedChange = { checked -> scope.launch { repository.setGroupPermissions(chat.id, checked, chat.onlyAdminsCanEditInfo); Toast.makeText(context, "Permission updated", Toast.LENGTH_SHORT).show() } },
                    colors = SwitchDefaults.colors(checkedThumbColor = DorvefenRed),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Only Admins Can Edit Info", fontSize = 12.sp)
                // Mirrors the first switch: the message flag is kept from the snapshot and only
                // the edit-info flag changes; no toast follows.
                Switch(
                    checked = chat.onlyAdminsCanEditInfo,
                    onCheckedChange = { checked -> scope.launch { repository.setGroupPermissions(chat.id, chat.onlyAdminsCanMessage, checked) } },
                    colors = SwitchDefaults.colors(checkedThumbColor = DorvefenRed),
                )
            }
        }
    }
}
