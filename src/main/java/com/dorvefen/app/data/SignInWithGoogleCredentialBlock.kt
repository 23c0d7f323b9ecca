/*
 * Finds an existing, non-deleted user profile for a Google sign-in and writes the results into
 * shared reference holders that the caller reads afterward. The credential document for the
 * canonical key and the current uid's user document are fetched in parallel. A uid linked by the
 * credential is checked against its deleted_accounts tombstone before its profile is accepted.
 * Only if no profile results is the current uid's own profile checked the same way. Each fetch's
 * fromServer and hitQuota values feed the shared flags.
 */
package com.dorvefen.app.data

import com.dorvefen.app.model.UserProfile
import com.dorvefen.app.model.toUserProfileCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class SignInWithGoogleCredentialBlock(
    private val anyRemoteSucceeded: Ref.BooleanRef,
    private val hitRemoteError: Ref.BooleanRef,
    private val hitQuotaError: Ref.BooleanRef,
    private val repository: DorvefenRepository,
    private val deletedTombstoneUids: MutableSet<String>,
    private val hasDeletedEmailHistory: Ref.BooleanRef,
    private val firebaseUid: Ref.ObjectRef<String?>,
    private val existingProfile: Ref.ObjectRef<UserProfile?>,
    private val canonDocKey: String
) {
	suspend fun execute(scope: CoroutineScope) {
    // Both fetches start before either is awaited, so they run concurrently in the caller's scope;
    // a null or blank uid skips the user fetch and yields null.
    val credOutcomeDeferred = scope.async { repository.fetchCredentialOutcome(canonDocKey) }
    val uidUserOutcomeDeferred = scope.async {
        val u = firebaseUid.element
        if (u.isNullOrBlank()) null
        else repository.fetchAuthDocument(
            repository.firestore.collection("users").document(u),
            3800L,
            allowCacheShortcut = true,
            admitShortCircuitInBackoff = true
        )
    }

		val credOutcome = credOutcomeDeferred.await()

		val uidUserOutcome = uidUserOutcomeDeferred.await()

		// Only these two outcomes set hitRemoteError when they did not come from the server; the
		// later tombstone and profile fetches set only the success and quota flags.
		if (credOutcome.fromServer)
			anyRemoteSucceeded.element = true
		else hitRemoteError.element = true

		if (credOutcome.hitQuota)
			hitQuotaError.element = true

		if (uidUserOutcome != null) {
			if (uidUserOutcome.fromServer)
				anyRemoteSucceeded.element = true
			else hitRemoteError.element = true

			if (uidUserOutcome.hitQuota)
				hitQuotaError.element = true
		}

		// The credential document links the canonical e-mail to an account uid
		val ghostUid =
			credOutcome.value
				?.takeIf { it.exists() }
				?.getString("userId")
				?.trim()
				.orEmpty()

		if (ghostUid.isNotEmpty()) {
			val tombstoneOutcome =
				repository.fetchAuthDocument(
					repository.firestore.collection("deleted_accounts")
						.document(ghostUid),
					3000L,
					true,
					false
				)

			if (tombstoneOutcome.fromServer)
				anyRemoteSucceeded.element = true

			if (tombstoneOutcome.hitQuota)
				hitQuotaError.element = true

			val tombstoneDoc =
				tombstoneOutcome.value

			if (tombstoneDoc != null && tombstoneDoc.exists()) {
				deletedTombstoneUids += ghostUid
				hasDeletedEmailHistory.element = true
			} else {
				// When the credential points at the current uid, the user document already fetched
				// is reused instead of being read a second time.
				val outcomeToUse =
					if (ghostUid == firebaseUid.element && uidUserOutcome != null) uidUserOutcome
					else repository.fetchAuthDocument(
						repository.firestore.collection("users").document(ghostUid),
						3500L,
						allowCacheShortcut = true,
						admitShortCircuitInBackoff = false
					)

				if (outcomeToUse.fromServer)
					anyRemoteSucceeded.element = true

				if (outcomeToUse.hitQuota)
					hitQuotaError.element = true

				outcomeToUse.value
					?.toUserProfileCompat()
					?.takeIf { prof ->
						prof.id !in deletedTombstoneUids
					}
					?.let { existingProfile.element = it }
			}
		}

		// A profile already in the holder, whether set above or before this call, ends the work; a
		// missing uid user document also returns without change.
		if (existingProfile.element != null) return

		val profileForUid =
			uidUserOutcome
				?.value
				?.toUserProfileCompat()
				?: return

		val tombstoneForUidOutcome =
			repository.fetchAuthDocument(
				repository.firestore.collection("deleted_accounts")
					.document(profileForUid.id),
				3000L,
				true,
				false
			)

		if (tombstoneForUidOutcome.fromServer)
			anyRemoteSucceeded.element = true

		if (tombstoneForUidOutcome.hitQuota)
			hitQuotaError.element = true

		val tombstoneForUid =
			tombstoneForUidOutcome.value

		// A tombstone for the uid marks it as deleted instead of accepting its profile; a missing
		// or unread tombstone document leaves the profile accepted.
		if (tombstoneForUid != null && tombstoneForUid.exists()) {
			deletedTombstoneUids += profileForUid.id
			hasDeletedEmailHistory.element = true
		} else {
			existingProfile.element = profileForUid
		}
    }
}
