/*
 * Draws the header row of a story card, with the poster's avatar, name, a short text preview and a
 * delete button. The button launches a coroutine on the passed scope that asks the repository to
 * delete the story, then reports success or failure with a toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorvefen.app.data.DorvefenRepository
import com.dorvefen.app.model.StatusStory
import com.dorvefen.app.ui.components.UserAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun StoryCardHeader(
    story: StatusStory,
    scope: CoroutineScope,
    repository: DorvefenRepository,
    context: Context
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatar(story.userPhotoUrl, story.userName, 40.dp)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives this column the width left over after the 40 dp avatar, the 10 dp spacer
        // and the icon button, so long text gets ellipsized instead of pushing the button off the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(story.userName.ifBlank { "User" }, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            // Blank text falls back to the caption, and a blank caption falls back to "Photo
            // Story". For example, text "" with caption "Sunset" shows "Sunset".
            Text(
                story.text.ifBlank { story.caption }.ifBlank { "Photo Story" },
                color = Color.Gray,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        IconButton(onClick = {
            scope.launch {
                // Wraps both the delete and the success toast, so "Story deleted" appears only if
                // deletion returns without throwing.
                runCatching {
                    repository.deleteStatusStory(story)
                    Toast.makeText(context, "Story deleted", Toast.LENGTH_SHORT).show()
                }.onFailure {
                    // Uses a fixed message when the throwable has no localized message.
                    Toast.makeText(
                        context,
                        it.localizedMessage
                            ?: "Delete failed",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }) { Icon(Icons.Default.Delete, null, tint = Color(0xFFE53935)) }
    }
}
