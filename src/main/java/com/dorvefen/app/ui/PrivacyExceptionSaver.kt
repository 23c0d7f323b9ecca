/*
 * Returns a suspend block that saves an except-list for the one privacy field named by
 * activeExceptionTarget. For LAST_SEEN, PROFILE_PHOTO or ABOUT, it sets that field's visibility
 * state to the except option, stores chosenList in the matching except state, and then persists
 * both through the repository. Any other target, including null, changes nothing but still shows
 * the toast.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.dorvefen.app.data.DorvefenRepository

import kotlinx.coroutines.CoroutineScope

internal fun PrivacyExceptionSaver(
    activeExceptionTarget: String?,
    chosenList: List<String>,
    repository: DorvefenRepository,
    context: Context,
    lastSeenPrivacyState: MutableState<String>,
    lastSeenExceptState: MutableState<List<String>?>,
    profilePhotoPrivacyState: MutableState<String>,
    profilePhotoExceptState: MutableState<List<String>?>,
    aboutPrivacyState: MutableState<String>,
    aboutExceptState: MutableState<List<String>?>
): suspend CoroutineScope.() -> Unit {
    return {
        when (activeExceptionTarget) {
            "LAST_SEEN" -> {
                // Local state is set before the repository call, so the screen shows the choice
                // before the suspend save returns.
                lastSeenPrivacyState.value = "My contacts except..."
                lastSeenExceptState.value = chosenList
                repository.updatePrivacySettings(
                    lastSeenVisibility = "My contacts except...",
                    lastSeenExcept = chosenList
                )
            }
            "PROFILE_PHOTO" -> {
                profilePhotoPrivacyState.value = "My contacts except..."
                profilePhotoExceptState.value = chosenList
                repository.updatePrivacySettings(
                    profilePhotoVisibility = "My contacts except...",
                    profilePhotoExcept = chosenList
                )
            }
            "ABOUT" -> {
                aboutPrivacyState.value = "My contacts except..."
                aboutExceptState.value = chosenList
                repository.updatePrivacySettings(
                    aboutVisibility = "My contacts except...",
                    aboutExcept = chosenList
                )
            }
        }
        // The count is chosenList.size, so 3 ids give "(3 excluded)" no matter which target
        // matched.
        Toast.makeText(context, "Privacy exceptions updated (${chosenList.size} excluded)", Toast.LENGTH_SHORT).show()
    }
}
