/*
 * Shows fullscreen content above a screen, either in a shared overlay layer or, when no layer is
 * provided, in a full-window Compose Dialog. FullscreenOverlayHostContainer creates a controller
 * and publishes it through LocalFullscreenOverlayHost. FullscreenOverlayPortal reads that local,
 * registers its key, dismiss callback and content after each composition, and removes them when it
 * leaves composition. The container draws the registered entries over its own content.
 */
package com.dorvefen.app.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * The null default is how a portal detects that no container is above it and falls back to a
 * Dialog.
 */
val LocalFullscreenOverlayHost: ProvidableCompositionLocal<FullscreenOverlayController?> =
    compositionLocalOf<FullscreenOverlayController?> { null }

@Composable
fun FullscreenOverlayHostContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // remember keeps one controller across recompositions, so registered entries are not lost.
    val controller = remember { FullscreenOverlayController() }

    CompositionLocalProvider(LocalFullscreenOverlayHost provides controller) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            content()

            // Entries are drawn after content, so they cover it, in iteration order. Compose sends
            // a back press to the last composed BackHandler, so the last entry is dismissed first.
            controller.entries.forEach { entry ->
                BackHandler { entry.onDismiss() }

                Box(modifier = Modifier.fillMaxSize()) {
                    entry.content()
                }
            }
        }
    }
}

/**
 * Shows fullscreen [content] above the current screen.
 * - Inside a [FullscreenOverlayHostContainer]: renders in the host's overlay layer.
 * - Otherwise: falls back to Compose [Dialog].
 */
@Composable
fun FullscreenOverlayPortal(
    overlayKey: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    val host = LocalFullscreenOverlayHost.current
    // The lambdas given to the host read these states, so they call the latest onDismiss and
    // content.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val currentContent by rememberUpdatedState(content)

    if (host != null) {
        // SideEffect runs after each committed composition, so host state is not changed by a
        // composition that is then discarded.
        SideEffect {
            host.put(
                overlayKey,
                { currentOnDismiss() },
                { currentContent() },
            )
        }

        // If host or overlayKey changes, or the portal leaves composition, the old key is removed.
        DisposableEffect(host, overlayKey) {
            onDispose { host.remove(overlayKey) }
        }
    } else {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
                decorFitsSystemWindows = false,
            ),
        ) {
            val view = LocalView.current
            // Stretch the dialog window edge to edge.
            SideEffect {
                val window = findDialogWindow(view) ?: return@SideEffect
                window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                WindowCompat.setDecorFitsSystemWindows(window, false)
            }
            Box(modifier = Modifier.fillMaxSize()) {
                content()
            }
        }
    }
}

/**
 * Walks up the view parents to the dialog's DialogWindowProvider. Otherwise it unwraps the context
 * chain to an Activity window, or returns null.
 */
private fun findDialogWindow(view: View): Window? {
    var current: ViewParent? = view.parent
    while (current != null) {
        if (current is DialogWindowProvider) return current.window
        current = current.parent
    }

    var ctx: Context? = view.context
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx.window
        ctx = ctx.baseContext
    }
    return null
}
