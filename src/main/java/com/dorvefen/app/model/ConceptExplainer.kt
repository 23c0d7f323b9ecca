/*
 * Immutable record for one explained concept; with no defaults, every field must be supplied.
 */
package com.dorvefen.app.model

data class ConceptExplainer(
    val id: String,
    val title: String,
    val class_section: String,
    val decodification: String,
    val real_life_analogy: String,
    val student_mistake: String,
    val pop_quiz: String
)
