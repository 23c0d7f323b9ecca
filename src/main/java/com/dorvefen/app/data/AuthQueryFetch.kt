/*
 * Runs the query on the server only, and await rethrows failures without falling back to cached
 * data.
 */
package com.dorvefen.app.data

import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.Source
import kotlinx.coroutines.tasks.await

internal suspend fun fetchAuthQuery(query: Query): QuerySnapshot {
    return query.get(Source.SERVER).await()
}
