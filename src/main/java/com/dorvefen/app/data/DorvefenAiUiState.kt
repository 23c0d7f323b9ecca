/*
 * Sealed set of UI states for an AI text request, so a `when` over them must cover idle, loading,
 * streaming, success and error.
 */
package com.dorvefen.app.data

sealed interface DorvefenAiUiState {
    data object Idle : DorvefenAiUiState

    data object Loading : DorvefenAiUiState

    data class Streaming(
        val partialText: String,
    ) : DorvefenAiUiState

    data class Success(
        val text: String,
    ) : DorvefenAiUiState

    data class Error(
        val message: String,
    ) : DorvefenAiUiState
}
