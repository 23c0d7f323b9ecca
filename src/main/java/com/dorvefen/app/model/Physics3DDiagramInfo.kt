/*
 * Holds one 3D diagram's descriptive text, its Diagram3DType, explanation lines and formulas
 * stored as string pairs, all immutable after construction.
 */
package com.dorvefen.app.model

data class Physics3DDiagramInfo(
    val id: String,
    val name: String,
    val conceptTitle: String,
    val category: String,
    val type: Diagram3DType,
    val keyExplanations: List<String>,
    val govsFormulas: List<Pair<String, String>>,
    val jeeNeetStrategy: String,
    val commonTraps: String,
    val parentNote: String
)
