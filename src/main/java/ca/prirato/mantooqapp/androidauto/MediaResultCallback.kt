/*
 * Routes a loaded list of media items back into the browser service. Mode picks the tab-loaded,
 * tab-children or media-loaded handler, and the originating task, the shared hasResult flag and
 * the pending result are passed along.
 */
package ca.prirato.mantooqapp.androidauto

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlin.jvm.internal.Ref

/** Items callback: hands the loaded items, the pending task, the shared hasResult flag and the result to MantooqMediaBrowserService. */
class MediaResultCallback(
    private val service: MantooqMediaBrowserService,
    private val task: Runnable,
    private val hasResult: Ref.BooleanRef,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    private val mode: Int,
) : (List<MediaBrowserCompat.MediaItem>) -> Unit {
    override fun invoke(items: List<MediaBrowserCompat.MediaItem>) {
        when (mode) {
            // The task is cast according to mode: modes 0 and 1 need a TabLoadTask and any other
            // mode needs a ResultTask, otherwise the cast throws.
            0 -> MantooqMediaBrowserService.onTabLoaded(service, task as TabLoadTask, hasResult, result, items)
            1 -> MantooqMediaBrowserService.onTabChildrenLoaded(service, task as TabLoadTask, hasResult, result, items)
            else -> MantooqMediaBrowserService.onMediaLoaded(service, task as ResultTask, hasResult, result, items)
        }
    }
}
