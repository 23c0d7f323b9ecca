/*
 * Groups formula, name and description strings; equality compares all three together.
 */
package com.dorvefen.app.ui

data class MoleculeResult(
    val formula: String,
    val name: String,
    val description: String
)
