/*
 * Reads the given desktop link session document once and suspends until its snapshot arrives.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.tasks.await

internal suspend fun DorvefenRepository.approveDesktopLinkSessionSnapshot(
    sessRef: DocumentReference
): DocumentSnapshot = sessRef.get().await()
