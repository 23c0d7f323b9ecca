/*
 * Video presets ordered from highest to lowest quality, each pairing a resolution and frame rate
 * with a bitrate range in bits per second. ULTRA_HD and FULL_HD share 1920x1080 and differ only in
 * frame rate and bitrates.
 */
package com.dorvefen.app.webrtc

// ─── Video quality presets ──────────────────────────────────────────────────

enum class VideoQuality(
    val label: String, val shortLabel: String,
    val width: Int, val height: Int, val fps: Int,
    val maxBitrateBps: Int, val minBitrateBps: Int
) {
    // UHD | 1080p @ 60 FPS
    ULTRA_HD(
        "Ultra HD (Studio 1080p60)", "UHD 60fps", 
        1920, 1080, 60, 
        7_500_000, 2_200_000
    ),
    FULL_HD(
        "Full HD (1080p)", "FHD 1080p", 
        1920, 1080, 30, 
        5_200_000, 1_600_000
    ),
    HD(
        "HD (720p)", "HD 720p", 
        1280, 720, 30, 
        2_600_000, 900_000
    ),
    DATA_SAVER(
        "Data Saver (480p)", "480p", 
        854, 480, 24, 
        1_000_000, 320_000
    )
}
