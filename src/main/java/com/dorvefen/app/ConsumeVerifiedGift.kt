/*
 * Forwards to the repository's verified-gift consumption and suspends until that call finishes.
 */
package com.dorvefen.app

import com.dorvefen.app.data.DorvefenRepository

suspend fun consumeVerifiedGift(repository: DorvefenRepository) {
    repository.consumeVerifiedGift()
}
