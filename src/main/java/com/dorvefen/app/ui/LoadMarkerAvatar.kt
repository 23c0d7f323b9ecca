/*
 * Loads a user's avatar bitmap from their photo URL and stores it under the key the caller
 * chooses.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.util.MapMarkerRenderer

suspend fun loadMarkerAvatar(context: Context, user: UserProfile, avatarBitmaps: SnapshotStateMap<String, Bitmap?>, key: String) {
    val bmp = MapMarkerRenderer.loadAvatarBitmap(context, user.photoUrl)
    // Writing to the snapshot map recomposes any composable that reads this key.
    avatarBitmaps[key] = bmp
}
