/*
 * Fetches a FontRequest's font through FontsContractCompat on an executor assigned before load,
 * builds its Typeface, and hands the typeface or any thrown error to a ProcessorCallback.
 */
package app.plugins

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import java.util.concurrent.Executor

// Loads the font of a request from its font provider, on the executor it is given.
class FontRequestProcessor(private val context: Context, private val request: FontRequest) {
    val lock = Any()
    lateinit var executor: Executor

    fun load(callback: ProcessorCallback) {
        // If the executor was never assigned, this throws on the caller's thread, outside the try,
        // so the callback hears nothing.
        val executor = synchronized(lock) { executor }
        executor.execute {
            try {
                val result = FontsContractCompat.fetchFonts(context, null, request)
                if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                    throw RuntimeException("fetchFonts failed (${result.statusCode})")
                }
                val typeface = FontsContractCompat.buildTypeface(context, null, result.fonts)
                    ?: throw RuntimeException("Failed to build the font's typeface")
                callback.onLoaded(typeface)
            } catch (t: Throwable) {
                // This also catches a throw from onLoaded, which then reaches onFailed too.
                callback.onFailed(t)
            }
        }
    }
}
