/*
 * Two-value choice between the login and register authentication modes.
 */
package com.dorvefen.app.ui

enum class AuthTab { LOGIN, REGISTER }
