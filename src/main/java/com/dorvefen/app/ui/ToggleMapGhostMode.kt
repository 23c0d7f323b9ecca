/*
 * Saves the ghost-mode choice, then shows a short toast saying whether the user is hidden or
 * visible.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast
import com.dorvefen.app.data.DorvefenRepository

suspend fun toggleMapGhostMode(repository: DorvefenRepository, nextGhost: Boolean, context: Context) {
    repository.setMapGhostMode(nextGhost)
    // The toast appears only if the repository call returns without throwing.
    Toast.makeText(context, if (nextGhost) "Ghost Mode ON — Hidden from Pookie Map" else "Live on Pookie Map!", Toast.LENGTH_SHORT).show()
}
