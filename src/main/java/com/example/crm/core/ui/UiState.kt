/*
 * The state a screen shows for one load: Loading, the loaded data, or an error message.
 * displayMessage turns a failure into the text shown to the user.
 */
package com.example.crm.core.ui

sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Success<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

/** The failure's own message, or a generic text when it has none. */
fun Throwable.displayMessage(): String = message?.takeIf { it.isNotBlank() } ?: "未知错误"
