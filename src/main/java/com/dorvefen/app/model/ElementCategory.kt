/*
 * Gives each element category a display label and a 32-bit colour value whose top byte is 0xFF in
 * every entry.
 */
package com.dorvefen.app.model

/**
 * A Long holds these literals because they exceed Int.MAX_VALUE.
 */
enum class ElementCategory(val label: String, val hexColor: Long) {
    NONMETAL("Nonmetal", 0xFF26A69A), // Teal
    NOBLE_GAS("Noble Gas", 0xFFAB47BC), // Purple
    ALKALI_METAL("Alkali Metal", 0xFFE53935), // Red
    ALKALINE_EARTH("Alkaline Earth Metal", 0xFFFB8C00), // Orange
    METALLOID("Metalloid", 0xFF43A047), // Green
    HALOGEN("Halogen", 0xFF00ACC1), // Cyan
    TRANSITION_METAL("Transition Metal", 0xFF1E88E5), // Blue
    POST_TRANSITION("Post-transition Metal", 0xFF5C6BC0), // Indigo
    LANTHANIDE("Lanthanide", 0xFFD81B60), // Pink
    ACTINIDE("Actinide", 0xFF8E24AA), // Deep Purple
}
