package com.dorvefen.app.model

/**
 * No field has a default, so every value must be supplied when constructing.
 */
data class ConceptExplainer(
    val id: String,
    val topic: String,
    val classLevel: String,
    val summaryInHinglish: String,
    val realLifeExample: String,
    val topperSecretTrick: String,
    val frequentExamQuestion: String
)
