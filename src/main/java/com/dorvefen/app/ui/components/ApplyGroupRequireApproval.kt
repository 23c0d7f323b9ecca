/*
 * Passes the require-approval flag for an already resolved group id straight to the repository.
 */
package com.dorvefen.app.ui.components

import com.dorvefen.app.data.DorvefenRepository

internal suspend fun applyGroupRequireApproval(repository: DorvefenRepository, resolvedGroupId: String, requireApproval: Boolean) {
    repository.setGroupRequireApproval(resolvedGroupId, requireApproval)
}
