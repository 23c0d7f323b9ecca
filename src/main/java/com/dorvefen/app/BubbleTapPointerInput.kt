/*
 * Forwards every pointer release inside this element to the bubble controller as a tap at the
 * release position, looping until the pointer input scope is cancelled.
 */
package com.dorvefen.app

import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed

import com.dorvefen.app.ui.components.BubbleTapController

internal class BubbleTapPointerInput(
    private val bubbleTapController: BubbleTapController,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.awaitPointerEventScope {
            while (true) {
                // Final pass: every release is seen, even if a child already consumed it
                val event = awaitPointerEvent(pass = PointerEventPass.Final)
                // Each pointer that lifts in one event dispatches its own tap, so a two-finger
                // release gives two calls.
                event.changes.forEach { change ->
                    if (change.changedToUpIgnoreConsumed()) {
                        bubbleTapController.dispatchTap(change.position)
                    }
                }
            }
        }
    }
}
