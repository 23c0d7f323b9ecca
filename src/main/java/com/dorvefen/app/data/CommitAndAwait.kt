package com.dorvefen.app.data

import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.tasks.await

/**
 * Commit and await on the [WriteBatch] in one step.
 */
internal suspend fun WriteBatch.commitAndAwait() = commit().await()
