package com.dorvefen.app.model

/**
 * Equality compares every field, not just id; optional fields default to empty, never null.
 */
data class JeeNeetFormulaCard(
    val id: String,
    val unit: String,
    val chapter: String,
    val title: String,
    val mainFormula: String,
    val alternateForms: List<String> = emptyList(),
    val variablesWithUnits: Map<String, String> = emptyMap(),
    val conditionsAndAssumptions: String,
    val jeeNeetTrap: String,
    val examFrequency: String,
    val quickExample: String,
    val whenToUse: String = "",
    val shortcutTrick: String = ""
)
