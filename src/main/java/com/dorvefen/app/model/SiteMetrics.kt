/*
 * Mutable counters and epoch-millisecond timestamps, all defaulting to zero, giving Firestore a
 * no-argument constructor.
 */
package com.dorvefen.app.model

import com.google.firebase.firestore.IgnoreExtraProperties

/**
 * Firestore skips document fields with no matching property.
 */
@IgnoreExtraProperties
data class SiteMetrics(
    var websiteVisits: Long = 0L,
    var apkDownloads: Long = 0L,
    var lastVisitAtMs: Long = 0L,
    var lastDownloadAtMs: Long = 0L
)
