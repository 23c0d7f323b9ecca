package com.dorvefen.app.ui.insta

import android.content.Context

import com.dorvefen.app.model.InstaPost
import com.dorvefen.app.util.MediaHelper

import java.io.File

/** Copies the reel video into a local cache file for playback. */
internal suspend fun cacheReelVideo(context: Context, reel: InstaPost): File? {
    // Cache files are named by reel id, so reel 42 becomes reel_42 under reels_play.
    return MediaHelper.materializeMediaToCacheFile(
        context,
        reel.videoUrl,
        "reels_play",
        "mp4",
        "reel_${reel.id}"
    )
}
