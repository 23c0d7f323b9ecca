/*
 * Fetches once every document in the named collection whose userId field equals the given uid.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.adminCollectByUid(
    colName: String,
    userId: String
): QuerySnapshot = firestore.collection(colName).whereEqualTo("userId", userId).get().await()
