/*
 * Holds fixed composable lambdas that draw small call-screen pieces: two icons, an encryption
 * badge and a paused-call label. As vals of an object, each lambda is built once and reused. None
 * takes parameters or reads state, so each always renders the same content.
 */
package com.dorvefen.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared composable lambdas used by the call screen.
 */
object CallScreenSlots {

    internal val endCallIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.CallEnd, contentDescription = "End Call", modifier = Modifier.size(14.dp), tint = Color.White)
    }

    /**
     * The auto-mirrored arrow flips direction in right-to-left layouts.
     */
    internal val minimizeIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Minimize / Back", modifier = Modifier.size(22.dp), tint = Color.White)
    }

    /**
     * Puts the lock icon, a 5 dp gap and the caption in one row, vertically centered so the 12 dp
     * icon lines up with the 11 sp text.
     */
    internal val encryptedBadge: @Composable () -> Unit = {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(imageVector = Icons.Default.Lock, contentDescription = "Encrypted", modifier = Modifier.size(12.dp), tint = Color(4285132974L))
            Spacer(modifier = Modifier.width(5.dp))
            // At 0.88 alpha the caption is slightly dimmer than the pure white used by the other
            // slots.
            Text(text = "Peer-to-peer encrypted", color = Color.White.copy(alpha = 0.88f), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        }
    }

    /**
     * The padding is set inside the lambda, so callers can place the label without adding their
     * own.
     */
    internal val callPausedLabel: @Composable () -> Unit = {
        Text(text = "Call paused \u2022 Another call is active", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
    }
}
