/*
 * Three steps whose declaration order sets their ordinals: BASIC_INFO is 0, USERNAME_PICK is 1 and
 * PHOTO_AND_BIO is 2.
 */
package com.dorvefen.app.ui

enum class RegisterStep {
    BASIC_INFO,
    USERNAME_PICK,
    PHOTO_AND_BIO
}
