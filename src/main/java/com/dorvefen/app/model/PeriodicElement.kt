/*
 * Holds the fixed data for one chemical element as an immutable value.
 */
package com.dorvefen.app.model

/**
 * Electronegativity and density are null when no value is given.
 */
data class PeriodicElement(
    val number: Int,
    val symbol: String,
    val name: String,
    val category: ElementCategory,
    val atomicMass: Double,
    val electronConfig: String,
    val phase: String,
    val discoveryYear: String,
    val summary: String,
    val group: Int,
    val period: Int,
    val electronegativity: Double? = null,
    val density: Double? = null
)
