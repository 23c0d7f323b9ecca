/*
 * Holds question text, option strings, correctIndex and explanation; equality compares all four.
 */
package com.dorvefen.app.ui

data class QuizQuestion(val question: String, val options: List<String>, val correctIndex: Int, val explanation: String)
