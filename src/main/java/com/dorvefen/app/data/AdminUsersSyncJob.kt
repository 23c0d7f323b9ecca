package com.dorvefen.app.data

private suspend fun DorvefenRepository.syncAdminUsersDirectory() {
    // Suspends until refreshUsersDirectory(true) returns; any exception it throws propagates.
    refreshUsersDirectory(true)
}
