package ca.prirato.mantooqapp.androidauto

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import kotlin.jvm.internal.s_2

/** Runnable that runs one of the media id loading steps of MantooqMediaBrowserService, chosen by mode. */
class ResultTask(
    private val ref: s_2,
    private val mediaId: String,
    private val service: MantooqMediaBrowserService,
    private val result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>,
    private val mode: Int,
) : Runnable {
    override fun run() {
        // Mode 0 runs the media load step. Every other value falls through to the children step.
        when (mode) {
            0 -> MantooqMediaBrowserService.runMediaLoadTask(ref, mediaId, service, result)
            else -> MantooqMediaBrowserService.runMediaChildrenTask(ref, mediaId, service, result)
        }
    }
}
