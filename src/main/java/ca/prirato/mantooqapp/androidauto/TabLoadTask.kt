/*
 * Defers one tab load step as a Runnable: mode 0 runs runTabLoadTask and any other mode runs
 * runTabChildrenTask. Both receive the tab, the service, the pending result, the media id and the
 * shared hasResult flag.
 */
package ca.prirato.mantooqapp.androidauto

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import ca.prirato.mantooqapp.androidauto.models.TabType
import kotlin.jvm.internal.Ref

/** Tab-loading runnable — runs one of the tab loading steps of MantooqMediaBrowserService, chosen by mode. */
class TabLoadTask(
    private val hasResult: Ref.BooleanRef,
    private val tab: TabType,
    private val service: MantooqMediaBrowserService,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    private val mediaId: String,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // The arguments follow the service method's order, with mediaId last, which differs
            // from the constructor's order.
            0 -> MantooqMediaBrowserService.runTabLoadTask(hasResult, tab, service, result, mediaId)
            else -> MantooqMediaBrowserService.runTabChildrenTask(hasResult, tab, service, result, mediaId)
        }
    }
}
