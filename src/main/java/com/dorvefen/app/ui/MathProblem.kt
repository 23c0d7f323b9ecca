/*
 * Bundles an expression string, its integer answer and a list of integer choices.
 */
package com.dorvefen.app.ui

data class MathProblem(
    val expr: String,
    val answer: Int,
    val choices: List<Int>
)
