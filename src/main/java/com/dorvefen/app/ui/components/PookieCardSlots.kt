/*
 * Holds ready-made Compose content lambdas for the Pookie card screens' slot parameters. Each one
 * is a val inside an object, so it is created once and the same instance is handed to every
 * caller. Lambdas with a RowScope receiver suit slots such as Material3 button content, which lay
 * out their children in a row; the plain ones fit label, placeholder, icon and title slots.
 */
package com.dorvefen.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Cake
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Flip
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the Pookie card screens.
object PookieCardSlots {
    /**
     * This is the only icon here with a contentDescription, because no text sits next to it to
     * label the button for accessibility.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Close Pookie Card")
    }

    internal val spinButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.RotateRight, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("360\u00b0 Spin", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    internal val flipQrButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Flip, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Flip QR Side", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Unlike the spin and save slots, the icon tint and text colour are fixed to white instead of
     * taken from the surrounding content colour. maxLines = 1 keeps the label on one line in a
     * narrow button.
     */
    internal val sendInChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(5.dp))
        Text(
            "Send in Chat",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    internal val shareButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Share,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.width(5.dp))
        Text(
            "Share",
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }

    /**
     * This uses a smaller 4 dp gap and keeps the inherited content colour.
     */
    internal val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text("Save", fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }

    internal val dobLabel: @Composable () -> Unit = {
        Text("Date of Birth (Optional)")
    }

    /**
     * The example date is only hint text and does not limit what the field accepts.
     */
    internal val dobPlaceholder: @Composable () -> Unit = {
        Text("e.g. 14 Feb 2004")
    }

    internal val cakeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Cake, contentDescription = null)
    }

    /**
     * This draws nothing, for slots that need a lambda but should show no content.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    /**
     * The RowScope receiver lets it be passed straight to a button's content slot.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    internal val chatPickerTitle: @Composable () -> Unit = {
        Text("Send Pookie Card to Chat", fontWeight = FontWeight.Bold)
    }

    internal val chatSearchPlaceholder: @Composable () -> Unit = {
        Text("Search chat or group...")
    }
}
