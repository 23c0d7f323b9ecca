package com.dorvefen.app.data

import com.google.firebase.firestore.WriteBatch
import kotlinx.coroutines.tasks.await

/**
 * Commit a `WriteBatch` and confirm success.
 */
internal suspend fun WriteBatch.commitAndReport(): Boolean {
    // await throws on failure, so this never returns false.
    commit().await()
    return true
}
