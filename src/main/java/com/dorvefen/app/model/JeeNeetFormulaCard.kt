/*
 * Holds one formula revision card as a value: formulas, variable meanings, notes, common mistakes
 * and an example.
 */
package com.dorvefen.app.model

/**
 * Four fields default to empty values, so callers may omit them; every other field must be passed.
 */
data class JeeNeetFormulaCard(
    val id: String,
    val category: String,
    val chapter: String,
    val topic: String,
    val keyFormulas: String,
    val derivedRelations: List<String> = emptyList(),
    val variableDescriptions: Map<String, String> = emptyMap(),
    val textbookNote: String,
    val commonMistakes: String,
    val pyqFrequency: String,
    val quickExample: String,
    val whenToUse: String = "",
    val shortcutTrick: String = ""
)
