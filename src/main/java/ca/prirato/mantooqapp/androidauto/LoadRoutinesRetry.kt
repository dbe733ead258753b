/*
 * Waits a delay that grows linearly with the attempt number, then sends the routines request again
 * with the retry count raised by one.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Routine
import kotlinx.coroutines.delay

internal suspend fun FlutterEngineMethodChannel.retryLoadRoutines(
    retryDelayMs: Long,
    retryCount: Int,
    maxRetries: Int,
    callback: (List<Routine>) -> Unit
) {
    delay(retryDelayMs * (retryCount + 1))
    loadRoutines(callback, retryCount + 1)
}
