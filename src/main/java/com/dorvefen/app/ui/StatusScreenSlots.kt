package com.dorvefen.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AlternateEmail
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorvefen.app.R
import com.dorvefen.app.ui.theme.whatsAppGreen

/**
 * Each member is a fixed composable lambda that captures no state. It is created once when the
 * object loads, so every caller that passes it as a slot gets the same instance on each
 * recomposition.
 */
internal object StatusScreenSlots {
    internal val writeStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Write Status",
            modifier = Modifier.size(19.dp),
            tint = Color.White
        )
    }

    internal val cameraStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CameraAlt,
            contentDescription = "Camera Status",
            modifier = Modifier.size(19.dp),
            tint = Color.White
        )
    }

    /**
     * No tint here, so it takes the content colour from whatever surface or button encloses
     * it. addMediaStatusIcon, postStatusIcon, sendPhotoStatusIcon and sendChannelUpdateIcon
     * follow the same rule, except that addMediaStatusIcon sets whatsAppGreen.
     */
    internal val plainCameraStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.CameraAlt,
            contentDescription = "Camera Status"
        )
    }

    internal val autoPlayBadgeLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Auto-Play",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = whatsAppGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Header item for a lazy list. SpaceBetween puts the title at the start edge and the badge
     * at the end edge.
     */
    internal val statusStoriesHeader: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The explicit ExtraBold overrides the weight that titleMedium would supply; size
            // and line height still come from the style.
            Text("Status Stories", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium)
            // A 999dp corner radius is larger than half of any badge height, so the corners
            // are clamped and the shape is always a pill. Text padding of 10dp by 4dp sets its
            // size. The badge lambda is read only when this item composes, so the order of the
            // two vals does not matter.
            Surface(
                shape = RoundedCornerShape(999.dp),
                color = whatsAppGreen.copy(alpha = 0.12f),
                content = autoPlayBadgeLabel
            )
        }
    }

    internal val addMediaStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Add media status",
            tint = whatsAppGreen
        )
    }

    /**
     * The order of modifiers matters. Clip comes before background so the white fill is
     * circular, and padding comes after background so the mark sits inside the white disc.
     * That leaves 46 - 2 × 6 = 34dp for the image. Fit keeps the drawable's aspect ratio
     * within that space.
     */
    internal val officialStoryAvatar: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.dorvefen_icon_mark),
            contentDescription = "Pookie Chat Official",
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color.White)
                .padding(6.dp),
            contentScale = ContentScale.Fit
        )
    }

    internal val officialBadgeLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "OFFICIAL",
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = whatsAppGreen,
            fontSize = 9.sp,
            fontWeight = FontWeight.ExtraBold
        )
    }

    /**
     * The colour comes from onSurface at 8% alpha, so the divider follows the light or dark
     * theme instead of a fixed grey.
     */
    internal val channelsDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        )
    }

    /**
     * Row content for a button: a 16dp icon, a 4dp gap, then the label. The icon has no
     * description because the "Create" text already names the action.
     */
    internal val createChannelIconLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text("Create", fontWeight = FontWeight.Bold)
    }

    internal val createChannelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Create Channel", fontWeight = FontWeight.Bold)
    }

    internal val createButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Create")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val createChannelDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text("Create Channel")
    }

    internal val channelNameLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Channel name")
    }

    internal val channelDescriptionLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text("Description")
    }

    internal val closeViewerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }

    /**
     * Decorative icon with a null description, so accessibility services skip it; the adjacent
     * content must carry the meaning.
     */
    internal val storyMentionsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AlternateEmail,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }

    internal val postStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Post Status"
        )
    }

    /**
     * Without fillMaxWidth the text would wrap to its own width, and TextAlign.Center would
     * have no visible effect. The 0.7 alpha keeps the hint dimmer than typed white text.
     */
    internal val statusTextPlaceholder: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Type a status…",
            modifier = Modifier.fillMaxWidth(),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 26.sp,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Same as above; 14dp and white to sit inside a small coloured chip.
     */
    internal val groupChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Group,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
    }

    internal val removeGroupChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
    }

    internal val mentionChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AlternateEmail,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
    }

    internal val removeMentionChipIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Remove",
            modifier = Modifier.size(14.dp),
            tint = Color.White
        )
    }

    internal val closeTextEditorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }

    internal val mentionButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AlternateEmail,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = Color.White
        )
    }

    /**
     * Null description at 12dp. If this is the only content of a tap target, that target needs
     * its own description elsewhere.
     */
    internal val smallCloseIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color.White
        )
    }

    internal val smallCloseMark: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = Color.White
        )
    }

    internal val sendPhotoStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send Status"
        )
    }

    /**
     * Overlay label for video items. White icon and text assume a dark backdrop behind them.
     */
    internal val videoStatusLabel: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.PlayArrow,
                contentDescription = "Play Video",
                modifier = Modifier.size(24.dp),
                tint = Color.White
            )
            Spacer(modifier = Modifier.width(6.dp))
            androidx.compose.material3.Text(
                "Video Status",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    internal val deleteStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete Status",
            tint = Color.White
        )
    }

    internal val closePhotoEditorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Close",
            tint = Color.White
        )
    }

    internal val addToMyStatusLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "Add to my status",
            color = whatsAppGreen,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val sendReplyIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send",
            tint = Color.White
        )
    }

    /**
     * The colour literal is ARGB with an FF alpha byte, so the heart is fully opaque and does
     * not follow the theme.
     */
    internal val likeStatusIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Favorite,
            contentDescription = "Like",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFE91E63)
        )
    }

    internal val viewersLikersDivider: @Composable LazyItemScope.() -> Unit = {
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp)
        )
    }

    /**
     * Empty-state row for the viewer list. 65% alpha of onSurface keeps it readable in both
     * themes while marking it as secondary.
     */
    internal val noViewsYetItem: @Composable LazyItemScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "No views yet",
            modifier = Modifier.padding(vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            fontSize = 13.sp
        )
    }

    internal val channelBackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            tint = Color.White
        )
    }

    /**
     * Empty-state item. The 40dp padding on every side plus Center keeps the message away from
     * the list edges.
     */
    internal val noChannelUpdatesItem: @Composable LazyItemScope.() -> Unit = {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(40.dp),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.Text("No channel updates yet.", color = Color.Gray)
        }
    }

    internal val channelUpdatePlaceholder: @Composable () -> Unit = {
        Text("Write update to followers…")
    }

    internal val sendChannelUpdateIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = "Send update"
        )
    }

    /**
     * RowScope content, so it belongs in a Row-based slot such as a text button, not a plain
     * Box.
     */
    internal val mentionSearchDoneLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "Done",
            color = whatsAppGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val mentionSearchPlaceholder: @Composable () -> Unit = {
        androidx.compose.material3.Text("Search contact or group to mention…", fontSize = 14.sp)
    }

    internal val mentionSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null, tint = Color.Gray)
    }
}
