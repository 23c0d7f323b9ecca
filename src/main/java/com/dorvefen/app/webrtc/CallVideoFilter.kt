/*
 * Lists the selectable call video filters, each with an id, a display label, an emoji, a
 * face-tracking flag and an integer shader mode. Modes are shared between entries: most
 * face-tracked overlays use 1, and NONE uses 0 like both glasses filters, so the mode alone does
 * not identify a filter.
 */
package com.dorvefen.app.webrtc

// ─── Video Filter System ──────────────────────────────────────────────────────

enum class CallVideoFilter(
    val id: String,
    val label: String,
    val emoji: String,
    val needsFaceTracking: Boolean,
    val shaderMode: Int
) {
    // Normal
    NONE("None", "Normal", "🚫", false, 0),

    // ✨ Face Beauty (Mappings)
    STUDIO_SMOOTH("Studio Smooth", "Smooth HD", "✨", true, 1),
    FACE_GLOW("Face Glow", "Face Glow", "🌟", true, 1),

    // 🕶️ Fashion Glasses & 🦻 Ears
    COOL_GLASSES("Cool Sunglasses", "Sunglasses", "🕶️", true, 0),
    AVIATOR("Aviator Chasma", "Aviator", "😎", true, 1),
    NERD_GLASSES("Round Chasma", "Chasma", "🤓", true, 0),
    HEART_EYES("Heart Eyes", "Heart", "😍", true, 1),
    CROWN("Royal Crown", "Crown", "👑", true, 1),
    BUNNY_EARS("Bunny Cute", "Bunny", "🐰", true, 1),
    CAT_WHISKERS("Cat Kitty", "Kitty", "🐱", true, 1),

    // 🎨 Cinema & Dramatic Mappings
    GOLDEN_HOUR("Golden Hour", "Golden", "🌅", false, 2),
    CYBERPUNK("Cyberpunk", "Neon", "🌆", false, 3),
    NOIR("B&W Noir", "Noir", "🎬", false, 4),
    SPARKLES("Sparkles", "Sparkle", "💫", true, 1)
}
