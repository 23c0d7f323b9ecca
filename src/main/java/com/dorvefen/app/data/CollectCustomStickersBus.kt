/*
 * Keeps this producer's custom sticker list current by collecting the shared local update bus.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.CustomSticker
import kotlinx.coroutines.channels.ProducerScope

internal suspend fun ProducerScope<List<CustomSticker>>.collectCustomStickersBus(repository: DorvefenRepository) {
    DorvefenRepository.localUpdateBus.collect(CustomStickersUpdateCollector(this, repository))
}
