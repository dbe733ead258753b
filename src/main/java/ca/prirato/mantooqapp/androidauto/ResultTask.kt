/*
 * Defers one media-id load step as a Runnable: mode 0 runs runMediaLoadTask and any other mode
 * runs runMediaChildrenTask.
 */
package ca.prirato.mantooqapp.androidauto

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlin.jvm.internal.Ref

/** Runnable that runs one of the media id loading steps of MantooqMediaBrowserService, chosen by mode. */
class ResultTask(
    private val hasResult: Ref.BooleanRef,
    private val mediaId: String,
    private val service: MantooqMediaBrowserService,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    private val mode: Int,
) : Runnable {
    override fun run() {
        when (mode) {
            // The hasResult flag is the same Ref instance the task was built with, so whatever the
            // service step writes there is seen by every other holder of that Ref.
            0 -> MantooqMediaBrowserService.runMediaLoadTask(hasResult, mediaId, service, result)
            else -> MantooqMediaBrowserService.runMediaChildrenTask(hasResult, mediaId, service, result)
        }
    }
}
