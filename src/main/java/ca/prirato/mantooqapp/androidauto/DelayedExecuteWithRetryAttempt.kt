/*
 * Waits the given delay, then hands every argument to FlutterEngineMethodChannel.attemptOperation
 * for another attempt.
 */
package ca.prirato.mantooqapp.androidauto

import kotlin.jvm.internal.Ref

internal suspend fun <T> delayedExecuteWithRetryAttempt(
    retryCount: Ref.IntRef,
    maxRetries: Int,
    callback: (T) -> Unit,
    operation: ((T) -> Unit) -> Unit,
    delay: Long,
    channel: FlutterEngineMethodChannel
) {
    kotlinx.coroutines.delay(delay)
    // The same delay is passed on as retryDelayMs, and retryCount is a shared mutable Ref.IntRef
    // rather than a copied value.
    FlutterEngineMethodChannel.attemptOperation(
        retryCount = retryCount,
        maxRetries = maxRetries,
        callback = callback,
        operation = operation,
        retryDelayMs = delay,
        channel = channel
    )
}
