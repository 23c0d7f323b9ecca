/*
 * Defines the selectable bubble styles and turns a stored or raw key back into one of them. Each
 * entry carries display text and four colours, and NONE uses transparent colours throughout.
 * fromKey normalises its input before matching, and any key that is unmatched, blank or null falls
 * back to NONE. Callers therefore always get a usable mode.
 */
package com.dorvefen.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Floating bubble style. Each mode has a title, symbol, and
 * custom colour palette of highlight, body, rim, and accent colours.
 */
enum class ElementBubbleMode(
    val key: String,
    val title: String,
    /** Short label / periodic symbol. */
    val symbol: String,
    val subtitle: String,
    val coreHighlight: Color,
    val primaryColor: Color,
    val rimColor: Color,
    val accentColor: Color,
) {
    /**
     * Declared first and returned by fromKey as the fallback; all four of its colours are
     * transparent.
     */
    NONE(
        key = "NONE",
        title = "Off",
        symbol = "⭕",
        subtitle = "No floating atmosphere bubbles",
        coreHighlight = Color.Transparent,
        primaryColor = Color.Transparent,
        rimColor = Color.Transparent,
        accentColor = Color.Transparent,
    ),
    HYDROGEN(
        key = "HYDROGEN",
        title = "Hydrogen (H)",
        symbol = "H",
        subtitle = "Pure AI Studio pearlescent white floating spheres",
        coreHighlight = Color(0xFFFFFFFF),
        primaryColor = Color(0xFFF1F5F9),
        rimColor = Color(0xFFCBD5E1),
        accentColor = Color(0xFFFFFFFF),
    ),
    OXYGEN(
        key = "OXYGEN",
        title = "Oxygen (O₂)",
        symbol = "O₂",
        subtitle = "Crisp ice-sky translucent atmosphere spheres",
        coreHighlight = Color(0xFFF8FDFF),
        primaryColor = Color(0xFFBFE9FF),
        rimColor = Color(0xFF38BDF8),
        accentColor = Color(0xFF0284C7),
    ),
    CARBON(
        key = "CARBON",
        title = "Carbon (C)",
        symbol = "C",
        subtitle = "Graphite silver pearl spheres with amber valence sparks",
        coreHighlight = Color(0xFFF8FAFC),
        primaryColor = Color(0xFF94A3B8),
        rimColor = Color(0xFF475569),
        accentColor = Color(0xFFFBBF24),
    ),
    FIRE(
        key = "FIRE",
        title = "Fire Boom",
        symbol = "🔥",
        subtitle = "Warm amber glass spheres that burst in ember sparks",
        coreHighlight = Color(0xFFFFF8E1),
        primaryColor = Color(0xFFFF8A65),
        rimColor = Color(0xFFFF5722),
        accentColor = Color(0xFFFFD54F),
    ),
    WATER(
        key = "WATER",
        title = "Water Splash",
        symbol = "💧",
        subtitle = "Crystal aqua droplets that splash outward on tap",
        coreHighlight = Color(0xFFFFFFFF),
        primaryColor = Color(0xFF80DEEA),
        rimColor = Color(0xFF00B8D4),
        accentColor = Color(0xFFB2EBF2),
    ),
    AURORA(
        key = "AURORA",
        title = "Aurora",
        symbol = "✨",
        subtitle = "Iridescent lavender & rose glass spheres",
        coreHighlight = Color(0xFFFFFFFF),
        primaryColor = Color(0xFFE9D5FF),
        rimColor = Color(0xFFC084FC),
        accentColor = Color(0xFFF472B6),
    ),

    /**
     * The semicolon ends the entry list so that the companion object can follow it.
     */
    ;

    companion object {
        /**
         * Looks up a mode by key, ignoring case and surrounding whitespace. For example " fire "
         * trims and uppercases to "FIRE" and yields FIRE, while "lava" matches nothing and yields
         * NONE.
         */
        fun fromKey(raw: String?): ElementBubbleMode {
            // Null input stays null through the safe calls, and orEmpty turns it into empty text,
            // which no entry's key equals; Kotlin's uppercase() does not depend on the device
            // locale.
            val clean = raw?.trim()?.uppercase().orEmpty()
            // entries follows declaration order, and the first key equal to the cleaned text wins;
            // each key equals its constant's name.
            return entries.firstOrNull { it.key == clean } ?: NONE
        }
    }
}
