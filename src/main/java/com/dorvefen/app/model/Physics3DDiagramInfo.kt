package com.dorvefen.app.model

/**
 * Equality covers every field, so a shared id alone doesn't make entries equal.
 */
data class Physics3DDiagramInfo(
    val id: String,
    val title: String,
    val subtitle: String,
    val category: String,
    val type: Diagram3DType,
    val keyPrinciples: List<String>,
    val formulas: List<Pair<String, String>>,
    val jeeNeetHighYieldNotes: String,
    val examTrap: String,
    val shareableNote: String
)
