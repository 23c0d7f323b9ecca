/*
 * Whenever the local update bus emits the app_config tag, sends the stored app config to the
 * producer, or a default config when none is stored.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.AppGlobalConfig
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun DorvefenRepository.collectAppConfigUpdates(
    scope: ProducerScope<AppGlobalConfig>
) {
    DorvefenRepository.localUpdateBus.collect { tag ->
        if (tag == "app_config") {
            scope.trySend(localStore.getAppConfig() ?: AppGlobalConfig())
        }
    }
}
