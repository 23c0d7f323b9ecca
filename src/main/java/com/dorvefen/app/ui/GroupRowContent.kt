/*
 * Renders one row for a group chat linked to a community: an avatar, a title, a one-line subtitle
 * and, for admins only, an Unlink button. The class holds the chat, admin flag, coroutine scope,
 * repository, community and context, and Content reads them on each composition. Pressing Unlink
 * launches a coroutine in the given scope. That coroutine asks the repository to unlink this chat
 * from the community and reports the outcome in a short toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.Community
import com.dorvefen.app.ui.components.UserAvatar
import com.dorvefen.app.ui.theme.dorvefenRed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * All fields are read-only, so showing a different chat or admin state needs a new instance.
 */
internal class GroupRowContent(
    private val chat: Chat,
    private val isAdmin: Boolean,
    private val scope: CoroutineScope,
    private val repository: DorvefenRepository,
    private val community: Community,
    private val context: Context,
) {
    /**
     * As a ColumnScope extension, Content can only be called inside a Column's content or another
     * ColumnScope receiver.
     */
    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank name, either empty or only whitespace, becomes "Group" for the avatar, while
            // the title below uses "Community Group" for the same case.
            val avatarName = if (chat.groupName.isBlank()) {
                "Group"
            } else {
                chat.groupName
            }

            UserAvatar(
                photoUrl = chat.groupPhotoUrl,
                name = avatarName,
                size = 44.dp,
                primaryColor = dorvefenRed.copy(alpha = 0.14f),
                secondaryColor = dorvefenRed,
            )

            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives this text column all width left after the avatar, spacer and any
            // Unlink button, so long text shrinks instead of pushing the button out of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val groupTitle = if (chat.groupName.isBlank()) {
                    "Community Group"
                } else {
                    chat.groupName
                }

                Text(
                    text = groupTitle,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp,
                )

                // With no last message the subtitle falls back to the participant count, e.g.
                // three participantIds gives "3 members".
                val subtitle = if (chat.lastMessage.isBlank()) {
                    "${chat.participantIds.size} members"
                } else {
                    chat.lastMessage
                }

                // One line with ellipsis keeps a long last message from growing the row's height.
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }

            if (isAdmin) {
                // remember returns the same lambda across recompositions until one of the five
                // keys changes, so the new lambda captures the current values.
                val onUnlinkGroup: () -> Unit = remember(
                    scope,
                    repository,
                    community,
                    chat,
                    context,
                ) {
                    {
                        // "Group unlinked" shows only after unlinkGroupFromCommunity returns; if that
                        // call throws, its error shows instead.
                        scope.launch {
                            try {
                                // community.id and chat.id tie the call to this row's chat and the
                                // community given to the class.
                                repository.unlinkGroupFromCommunity(
                                    communityId = community.id,
                                    groupId = chat.id,
                                )

                                Toast.makeText(
                                    context,
                                    "Group unlinked",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            } catch (e: Exception) {
                                // The exception's message goes into the toast, and a null message
                                // prints as "null".
                                Toast.makeText(context, "Unlink failed: ${e.message}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }

                TextButton(
                    onClick = onUnlinkGroup,
                ) {
                    Text(
                        text = "Unlink",
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
