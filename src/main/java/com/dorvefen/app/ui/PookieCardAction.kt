/*
 * Stores the given card data in the shared state and replaces any earlier value.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.ui.components.PookieCardData

internal class PookieCardAction(
    private val fullPookieCardData: androidx.compose.runtime.MutableState<PookieCardData?>
) : (PookieCardData) -> Unit {
    override fun invoke(cardData: PookieCardData) {
        fullPookieCardData.value = cardData
    }
}
