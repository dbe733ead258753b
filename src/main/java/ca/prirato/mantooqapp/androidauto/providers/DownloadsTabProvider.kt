/*
 * Fills the downloads tab from the Flutter channel's list of downloaded books. When that list is
 * empty, it falls back to a refresh item followed by a `downloads_empty` notice. Selection is not
 * handled: onMediaItemSelected has an empty body and never invokes its callback.
 */
package ca.prirato.mantooqapp.androidauto.providers

import android.support.v4.media.MediaDescriptionCompat
import ca.prirato.mantooqapp.androidauto.AndroidAutoTemplateFactory
import ca.prirato.mantooqapp.androidauto.FlutterEngineMethodChannel
import ca.prirato.mantooqapp.androidauto.models.TabType

/**
 * مزود المحتوى لتبويب التحميلات في Android Auto
 */
class DownloadsTabProvider(
    override val flutterEngine: FlutterEngineMethodChannel,
    override val templateFactory: AndroidAutoTemplateFactory
) : AndroidAutoTabProvider {

    companion object {
        private const val TAG = "DownloadsTabProvider"
    }

    override val tabType: TabType = TabType.DOWNLOADS

    override fun loadContent(callback: (List<MediaDescriptionCompat>?) -> Unit) {
        // تحميل الكتب المحملة
        flutterEngine.loadDownloadedBooks({ downloadedBooks ->
            val items = if (downloadedBooks.isNotEmpty()) {
                // إذا توجد كتب، إنشاء عناصرهم
                templateFactory.createBookItems(downloadedBooks)
            } else {
                // إذا لم توجد كتب، إضافة خيار التحديث + عنصر فارغ
                val fallbackItems = mutableListOf<MediaDescriptionCompat>()
                // The refresh item is added first, so it appears above the notice in the two-item
                // fallback.
                fallbackItems.add(templateFactory.createRefreshItem("downloads"))
                
                // إضافة عنصر إعلامي
                val emptyItem = MediaDescriptionCompat.Builder()
                    .setMediaId("downloads_empty")
                    .setTitle("لا توجد كتب محملة")
                    .setSubtitle("قم بتحميل الكتب للاستماع بدون إنترنت")
                    .build()
                fallbackItems.add(emptyItem)
                
                fallbackItems
            }
            
            // This runs once per reply with either the book items or the two-item fallback; this
            // path never passes null.
            callback(items)
        })
    }

    /**
     * Unlike the categories and collections providers, this override never calls `callback`, so a
     * caller waiting on it gets no reply for any mediaId.
     */
    override fun onMediaItemSelected(
        mediaId: String,
        callback: (List<MediaDescriptionCompat>?) -> Unit
    ) {
        // لا نتعامل مع التحميلات - هذا مجرد عرض
    }
}
