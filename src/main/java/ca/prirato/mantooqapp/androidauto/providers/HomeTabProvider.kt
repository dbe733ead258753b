package ca.prirato.mantooqapp.androidauto.providers

import android.support.v4.media.MediaDescriptionCompat
import ca.prirato.mantooqapp.androidauto.AndroidAutoTemplateFactory
import ca.prirato.mantooqapp.androidauto.FlutterEngineMethodChannel
import ca.prirato.mantooqapp.androidauto.models.TabType

/**
 * مزود المحتوى لتبويب الرئيسية في Android Auto
 */
class HomeTabProvider(
    override val flutterEngine: FlutterEngineMethodChannel,
    override val templateFactory: AndroidAutoTemplateFactory
) : AndroidAutoTabProvider {

    companion object {
        private const val TAG = "HomeTabProvider"
    }

    override val tabType: TabType = TabType.HOME

    /**
     * Recent books become the section built by the template factory. An empty result becomes the
     * refresh entry followed by an informational item, so the tab never receives an empty list.
     */
    override fun loadContent(callback: (List<MediaDescriptionCompat>?) -> Unit) {
        // تحميل الكتب الأخيرة المسموعة
        flutterEngine.loadRecentBooks({ recentBooks ->
            val items: List<MediaDescriptionCompat> = if (recentBooks.isNotEmpty()) {
                // إذا توجد كتب أخيرة، إنشاء قسم الكتب الأخيرة
                templateFactory.createRecentBooksSection(recentBooks)
            } else {
                // إذا لم توجد كتب، إضافة خيار التحديث + عنصر فارغ
                val fallbackItems: MutableList<MediaDescriptionCompat> = mutableListOf<MediaDescriptionCompat>()
                fallbackItems.add(templateFactory.createRefreshItem("home"))
                
                // إضافة عنصر إعلامي
                val emptyItem = MediaDescriptionCompat.Builder()
                    .setMediaId("home_empty")
                    .setTitle("لا توجد كتب مسموعة مؤخراً")
                    .setSubtitle("ابدأ بالاستماع لرؤية الكتب هنا")
                    .build()
                fallbackItems.add(emptyItem)
                
                fallbackItems
            }
            
            callback(items)
        })
    }

    /**
     * Selections from this tab are not acted on here: nothing is played, and the callback is not
     * invoked for any media id.
     */
    override fun onMediaItemSelected(
        mediaId: String,
        callback: (List<MediaDescriptionCompat>?) -> Unit
    ) {
        // لا نتعامل مع الرئيسية - هذا مجرد عرض
    }
}
