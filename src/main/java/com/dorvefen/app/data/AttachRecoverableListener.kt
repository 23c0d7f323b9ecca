/*
 * Keeps a Firestore listener attached for as long as the calling coroutine is active, reattaching
 * it after each error it reports. Before each attach, it waits out any active quota shield. The
 * success callback clears the shield and resets both backoffs. Quota errors set the shield and
 * grow a longer backoff; other errors grow a backoff capped at 45 seconds. Critical listeners use
 * shorter delays and the context-based shield.
 */
package com.dorvefen.app.data

import android.util.Log
import com.google.firebase.firestore.ListenerRegistration
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun DorvefenRepository.attachRecoverableListener(
    isCritical: Boolean,
    attach: ((() -> Unit), ((Throwable) -> Unit)) -> ListenerRegistration,
    tag: String
) {
    var backoffMs = if (isCritical) 2500L else 6000L
    var quotaBackoffMs = if (isCritical) 20_000L else 90_000L
    val maxQuotaBackoffMs = if (isCritical) 150_000L else 600_000L
    while (currentCoroutineContext().isActive) {
        if (if (isCritical) DorvefenRepository.isQuotaShieldActive(context) else DorvefenRepository.isSecondaryQuotaActive()) {
            // The wait is clamped, so 1 second left still waits 2 seconds plus jitter.
            val remaining = ((if (isCritical) DorvefenRepository.quotaExhaustedUntilMs else DorvefenRepository.secondaryQuotaExhaustedUntilMs) - System.currentTimeMillis())
                .coerceIn(2_000L, maxQuotaBackoffMs)
            val jitter = Random.nextLong(if (isCritical) 1000L else 5000L, if (isCritical) 6000L else 20000L)
            delay(remaining + jitter)
            continue
        }

        // Each attempt gets a new deferred, so only the first error from this registration ends
        // its wait.
        val errorDeferred = CompletableDeferred<Throwable?>()
        var activeReg: ListenerRegistration? = null
        try {
            activeReg = attach(
                {
                    if (isCritical) DorvefenRepository.clearQuotaShield(context) else DorvefenRepository.clearSecondaryQuotaShield()
                    backoffMs = if (isCritical) 2500L else 6000L
                    quotaBackoffMs = if (isCritical) 20_000L else 90_000L
                },
                { err -> if (!errorDeferred.isCompleted) errorDeferred.complete(err) }
            )
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so it is not logged and handled as an attach failure.
            throw ce
        } catch (t: Throwable) {
            Log.w("DorvefenRepo", "$tag listener failed to attach: ${t.message}")
            activeReg = null
        }
        // Give up when the listener could not be attached.
        if (activeReg == null) return

        val err = try {
            errorDeferred.await()
        } catch (e: Throwable) {
            // Removes the registration when the await is cancelled, so the listener does not
            // outlive the coroutine.
            activeReg?.remove()
            throw e
        }
        activeReg?.remove()
        activeReg = null
        if (err == null) continue

        if (!DorvefenRepository.isQuotaException(err)) {
            Log.w("DorvefenRepo", "$tag listener retrying in ${backoffMs}ms: ${err.message}")
            delay(backoffMs)
            // For a critical listener this grows 2500, 5000, 10000, 20000, 40000, then stays at
            // 45000.
            backoffMs = (backoffMs * 2).coerceAtMost(45_000L)
        } else {
            if (isCritical) DorvefenRepository.activateQuotaShield(context, err) else DorvefenRepository.activateSecondaryQuotaShield(context, err)
            val jitter = Random.nextLong(
                if (isCritical) 1500L else 5000L,
                if (isCritical) 7000L else 25000L
            )
            delay(quotaBackoffMs + jitter)
            // For a non-critical listener this grows 90000, 180000, 360000, then stays at 600000.
            quotaBackoffMs = (quotaBackoffMs * 2).coerceAtMost(maxQuotaBackoffMs)
        }
    }
}
