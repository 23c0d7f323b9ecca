/*
 * Opens a message's shared location. In selection mode, a tap only toggles selection. Otherwise it
 * goes to the in-app map callback when one is supplied, or to the external map helper when it is
 * not.
 */
package com.dorvefen.app.ui

import com.dorvefen.app.model.Message
import com.dorvefen.app.util.LocationHelper

internal class OpenLocationAction(
    private val isSelectionMode: Boolean,
    private val toggleSelectMessage: (Message) -> Unit,
    private val message: Message,
    private val onOpenPookieMapPin: ((lat: Double, lng: Double, address: String) -> Unit)?,
    private val context: android.content.Context
) : (Message) -> Unit {
    override fun invoke(msg: Message) {
        if (isSelectionMode) {
            // The selection toggle uses the message given at construction. The coordinates come
            // from the msg argument.
            toggleSelectMessage(message)
        } else {
            // The callback comes first. In both branches, a null or blank address falls back to
            // the label "Shared Location".
            if (onOpenPookieMapPin != null) {
                onOpenPookieMapPin.invoke(
                    msg.latitude,
                    msg.longitude,
                    msg.locationAddress?.takeIf { it.isNotBlank() } ?: "Shared Location"
                )
            } else {
                LocationHelper.openExternalGoogleMaps(
                    context,
                    msg.latitude,
                    msg.longitude,
                    msg.locationAddress?.takeIf { it.isNotBlank() } ?: "Shared Location"
                )
            }
        }
    }
}
