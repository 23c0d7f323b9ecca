/*
 * Watches local update bus keys. On "insta" it sets the shared emitted flag, which the caller also
 * holds. It then sends the locally pending posts, merged with an empty remote list, into the
 * producer scope. Other keys are ignored.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.InstaPost
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

@Suppress("unused", "FunctionName")
internal class InstaPostsBusCollector(
    private val hasEmitted: Ref.BooleanRef,
    private val scope: ProducerScope<List<InstaPost>>,
    private val repository: DorvefenRepository
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value == "insta") {
            hasEmitted.element = true
            val localPending = repository.localStore.getAllInstaPosts()
            scope.trySend(repository.mergeInstaPostsWithLocalPending(emptyList(), localPending))
        }
    }
}
