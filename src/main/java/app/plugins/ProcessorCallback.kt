package app.plugins

import android.graphics.Typeface
import callbacks.EmojiCompatCallback
import java.util.concurrent.ThreadPoolExecutor

// Hands the outcome of a load to the callback, then shuts down the executor the load ran on.
class ProcessorCallback(private val callback: EmojiCompatCallback, private val executor: ThreadPoolExecutor) {
    fun onLoaded(typeface: Typeface) {
        try {
            callback.onLoaded(typeface)
        } finally {
            executor.shutdown()
        }
    }

    fun onFailed(throwable: Throwable) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
