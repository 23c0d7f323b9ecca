package com.dorvefen.app.model

/**
 * Only variables and sampleExample are optional, so there is no no-argument constructor.
 */
data class FormulaItem(
    val id: String,
    val subject: String,
    val standard: String,
    val chapter: String,
    val title: String,
    val formula: String,
    val description: String,
    val variables: Map<String, String> = emptyMap(),
    val sampleExample: String = ""
)
