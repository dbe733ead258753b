package androidx.media

import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import org.robolectric.Shadows.shadowOf

/**
 * The browsing client's side of one onLoadChildren call: keeps what the service sends. It stands in
 * this package because Result's constructor is package-private.
 */
class BrowseResult<T>(parentId: String) : MediaBrowserServiceCompat.Result<T>(parentId) {
    var sent: T? = null
    var sendCount = 0

    override fun onResultSent(result: T?) {
        sent = result
        sendCount++
    }
}

/** Asks the service for the children of parentId, as a browsing client does, and waits for them. */
fun browse(service: MediaBrowserServiceCompat, parentId: String): List<MediaBrowserCompat.MediaItem> {
    val result = BrowseResult<MutableList<MediaBrowserCompat.MediaItem>>(parentId)
    service.onLoadChildren(parentId, result)
    settle { result.sendCount > 0 }
    return result.sent.orEmpty()
}

/**
 * Runs the main looper until done() holds (10 s at most), giving background work such as image
 * loads time to post back; without done() it runs it for a short while.
 */
fun settle(done: (() -> Boolean)? = null) {
    val end = System.currentTimeMillis() + if (done == null) 300 else 10_000
    do {
        shadowOf(Looper.getMainLooper()).idle()
        if (done?.invoke() == true) return
        Thread.sleep(2)
    } while (System.currentTimeMillis() < end)
}
