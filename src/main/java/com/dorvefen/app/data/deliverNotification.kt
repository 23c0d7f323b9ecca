/*
 * Passes one notification item straight to the given callback, synchronously.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.NotificationItem

fun deliverNotification(cb: (NotificationItem) -> Unit,item: NotificationItem) { cb(item) }
