/*
 * Handles Flutter's reply to a categories request and records on the channel whether Flutter's
 * handlers are ready. Success and error both mean a handler answered. notImplemented means none is
 * registered yet and schedules delayed retries until maxRetries is reached.
 */
package ca.prirato.mantooqapp.androidauto

import ca.prirato.mantooqapp.androidauto.models.Category

import io.flutter.plugin.common.MethodChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LoadCategoriesResult(
    private val channel: FlutterEngineMethodChannel,
    private val callback: (List<Category>) -> Unit,
    private val retryCount: Int,
    private val maxRetries: Int,
    private val retryDelayMs: Long
) : MethodChannel.Result {

    override fun success(result: Any?) {
        val list = channel.parseListResponse(result, channel::parseCategories)
        channel.isFlutterHandlersReady = true
        callback(list)
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        // An error still shows that a handler exists, so readiness is true even though the
        // callback gets an empty list.
        channel.isFlutterHandlersReady = true
        callback(emptyList())
    }

    override fun notImplemented() {
        channel.isFlutterHandlersReady = false
        if (retryCount < maxRetries) {
            // Handlers not registered yet: retry with a linearly growing delay
            channel.scope.launch(Dispatchers.Main) {
                // With retryDelayMs 1000 and retryCount 1, this waits 2000 ms before calling
                // loadCategories with count 2.
                delay(retryDelayMs * (retryCount + 1))
                channel.loadCategories(callback, retryCount + 1)
            }
        } else {
            // Once retries are used up, the callback gets an empty list, so it is still called
            // once overall.
            callback(emptyList())
        }
    }
}
