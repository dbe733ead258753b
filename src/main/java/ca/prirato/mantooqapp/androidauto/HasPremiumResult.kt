/*
 * Reads the premium flag from Flutter and reports it to retryCompletion. A true answer is also
 * stored in the static cache on FlutterEngineMethodChannel.
 */
package ca.prirato.mantooqapp.androidauto

import io.flutter.plugin.common.MethodChannel

internal class HasPremiumResult(
    private val channel: FlutterEngineMethodChannel,
    private val retryCompletion: (Boolean) -> Unit
) : MethodChannel.Result {

    override fun success(result: Any?) {
        val hasPremium = channel.parseSingleValueResponse(result, false) { value -> parsePremiumFlag(value) }

        // Only a positive answer is cached
        if (hasPremium) {
            // Both fields are set, so the cache counts as filled. A false result leaves any
            // earlier cached value as it was.
            FlutterEngineMethodChannel.cachedPremiumStatus = true
            FlutterEngineMethodChannel.isPremiumCached = true
        }
        retryCompletion(hasPremium)
    }

    /**
     * Failures report false without touching the cache.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        retryCompletion(false)
    }

    override fun notImplemented() {
        retryCompletion(false)
    }

    /**
     * Anything but a Boolean counts as false.
     */
    private fun parsePremiumFlag(value: Any?): Boolean {
        return value as? Boolean ?: false
    }

}
