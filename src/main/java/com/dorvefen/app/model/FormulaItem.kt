package com.dorvefen.app.model

/**
 * Only variablesGuide and workedExample are optional, so there is no no-argument constructor.
 */
data class FormulaItem(
    val id: String,
    val subject: String,
    val syllabusTag: String,
    val topic: String,
    val title: String,
    val equation: String,
    val description: String,
    val variablesGuide: Map<String, String> = emptyMap(),
    val workedExample: String = ""
)
