package ca.prirato.mantooqapp.androidauto.providers

import android.support.v4.media.MediaDescriptionCompat
import ca.prirato.mantooqapp.androidauto.AndroidAutoTemplateFactory
import ca.prirato.mantooqapp.androidauto.FlutterEngineMethodChannel
import ca.prirato.mantooqapp.androidauto.models.TabType

/**
 * Loads one Android Auto tab. A null list in a callback means the screen stays as it is.
 */
interface AndroidAutoTabProvider {
    val flutterEngine: FlutterEngineMethodChannel
    val templateFactory: AndroidAutoTemplateFactory
    val tabType: TabType

    fun loadContent(callback: (List<MediaDescriptionCompat>?) -> Unit)

    fun onMediaItemSelected(mediaId: String, callback: (List<MediaDescriptionCompat>?) -> Unit)
}
