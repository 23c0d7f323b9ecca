package com.dorvefen.app.data

import com.dorvefen.app.model.Chat
import com.dorvefen.app.model.UserProfile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

/** The admin users list: one profile per id, admins first, then by creation time. */
internal object AdminAllUsersFlow {
    fun buildSorted(repository: DorvefenRepository, users: List<UserProfile>): List<UserProfile> =
        repository.deduplicateUsers(users, false).sortedWith(CreatedAtThenByComparator(AdminFirstComparator()))
}

/** The admin groups list: the server's groups, then local groups it does not have yet. */
internal object AllGroupsFlow {
    fun emitMergedGroups(repository: DorvefenRepository, lastServerGroups: Ref.ObjectRef<List<Chat>>, scope: ProducerScope<List<Chat>>) {
        val local = repository.localStore.getAllChats().filter { it.isGroup }
        scope.trySend((lastServerGroups.element + local).distinctBy { it.id })
    }
}
