package ca.prirato.mantooqapp.androidauto

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlin.jvm.internal.s_2

/** Items callback: hands the loaded items, the pending task, the ref and the result to MantooqMediaBrowserService. */
class MediaResultCallback(
    private val service: MantooqMediaBrowserService,
    private val ref0: Runnable,
    private val ref1: s_2,
    private val ref2: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    private val mode: Int,
) : (List<MediaBrowserCompat.MediaItem>) -> Unit {
    override fun invoke(items: List<MediaBrowserCompat.MediaItem>) {
        when (mode) {
            // The cast must match the mode. Modes 0 and 1 need a TabLoadTask and any other mode
            // needs a ResultTask, or a ClassCastException is thrown when the items arrive.
            0 -> MantooqMediaBrowserService.onTabLoaded(service, ref0 as TabLoadTask, ref1, ref2, items)
            1 -> MantooqMediaBrowserService.onTabChildrenLoaded(service, ref0 as TabLoadTask, ref1, ref2, items)
            else -> MantooqMediaBrowserService.onMediaLoaded(service, ref0 as ResultTask, ref1, ref2, items)
        }
    }
}
