/*
 * Gives the shared bus a CallHistoryBusCollector that shares this job's repository, user id,
 * emitted flag and producer scope; run stays suspended for as long as that collection runs.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CallSession
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

class CallHistoryBusJob(
    private val repository: DorvefenRepository,
    private val myUid: String,
    private val hasEmitted: Ref.BooleanRef,
    private val scope: ProducerScope<List<CallSession>>
) {
    suspend fun run() {
        DorvefenRepository.localUpdateBus.collect(
            CallHistoryBusCollector(
                repository = repository,
                myUid = myUid,
                hasEmitted = hasEmitted,
                scope = scope
            )
        )
    }
}
