/*
 * Defines the fixed set of card tiers. Each tier bundles a stored key, a display label, a badge
 * emoji and the Compose colors used to draw a card. fromKey turns any tier string into a tier,
 * case-insensitively, and PookieCardData uses it to normalize every tier it reads or writes.
 */
package com.dorvefen.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Each key is upper case, and this matters because fromKey compares it against uppercased input; a
 * key with lower-case letters could never match.
 */
enum class PookieCardTier(
    val key: String,
    val label: String,
    val badgeIcon: String,
    val gradientColors: List<Color>,
    val accentColor: Color,
    val textColor: Color,
    val subtitleColor: Color,
    val borderColor: Color
) {
    /**
     * GOLDEN is the default tier, which fromKey returns for null, blank or unrecognized keys.
     */
    GOLDEN(
        key = "GOLDEN", label = "Golden Royal", badgeIcon = "\uD83D\uDC51",
        gradientColors = listOf(
            Color(0xFF3E2908), Color(0xFFB8862D), Color(0xFFF6D365), Color(0xFF9E6F1D)
        ),
        accentColor = Color(0xFFFFE082),
        textColor = Color.White,
        subtitleColor = Color(0xFFFFF3CD),
        borderColor = Color(0xFFFFDF7E)
    ),
    DIAMOND(
        key = "DIAMOND", label = "Diamond Prism", badgeIcon = "\uD83D\uDC8E",
        gradientColors = listOf(
            Color(0xFF0E2A47), Color(0xFF1F6E9C), Color(0xFF7BE4FF), Color(0xFF6454F0)
        ),
        accentColor = Color(0xFFB3F4FF),
        textColor = Color.White,
        subtitleColor = Color(0xFFE0F9FF),
        borderColor = Color(0xFFA6F2FF)
    ),
    PLATINUM(
        key = "PLATINUM", label = "Platinum Elite", badgeIcon = "\u2726",
        gradientColors = listOf(
            Color(0xFF1F242D), Color(0xFF536172), Color(0xFFCFD8DC), Color(0xFF455261)
        ),
        accentColor = Color(0xFFE3F2FD),
        textColor = Color.White,
        subtitleColor = Color(0xFFECEFF1),
        borderColor = Color(0xFFE0E7EC)
    ),
    SAPPHIRE(
        key = "SAPPHIRE", label = "Royal Sapphire", badgeIcon = "\uD83D\uDCA0",
        gradientColors = listOf(
            Color(0xFF061539), Color(0xFF0E3C8C), Color(0xFF0091EA), Color(0xFF121858)
        ),
        accentColor = Color(0xFF80D8FF),
        textColor = Color.White,
        subtitleColor = Color(0xFFD6EEFF),
        borderColor = Color(0xFF66CCFF)
    ),
    RUBY(
        key = "RUBY", label = "Ruby Rose", badgeIcon = "\uD83C\uDF39",
        gradientColors = listOf(
            Color(0xFF3B061E), Color(0xFFA0114B), Color(0xFFFF4D8D), Color(0xFF5B0B36)
        ),
        accentColor = Color(0xFFFFB2D0),
        textColor = Color.White,
        subtitleColor = Color(0xFFFFDCEB),
        borderColor = Color(0xFFFF8DB8)
    ),
    /**
     * OBSIDIAN is the only tier whose text color is not plain white.
     */
    OBSIDIAN(
        key = "OBSIDIAN", label = "Obsidian VIP", badgeIcon = "\u26A1",
        gradientColors = listOf(
            Color(0xFF0A0A0E), Color(0xFF1E1E28), Color(0xFF2E2A3B), Color(0xFF0E0E14)
        ),
        accentColor = Color(0xFFFFD54F),
        textColor = Color(0xFFFDF7E7),
        subtitleColor = Color(0xFFD4C9A8),
        borderColor = Color(0xFFFFCA28)
    );

    companion object {
        fun fromKey(raw: String?): PookieCardTier {
            // Null becomes an empty string, which matches no key; surrounding whitespace and case
            // are ignored, so " diamond " resolves to DIAMOND.
            val up = raw?.trim()?.uppercase() ?: ""
            // Falls back to GOLDEN rather than throwing, unlike valueOf.
            return entries.firstOrNull { it.key == up } ?: GOLDEN
        }
    }
}
