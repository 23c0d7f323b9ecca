package com.dorvefen.app.data

import com.dorvefen.app.model.NotificationItem

/**
 * Each call invokes cb exactly once, synchronously, with item unchanged.
 */
fun deliverNotificationDuplicate(cb: (NotificationItem) -> Unit,item: NotificationItem) { cb(item) }
