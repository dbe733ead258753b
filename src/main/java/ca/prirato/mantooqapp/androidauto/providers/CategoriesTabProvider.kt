/*
 * Supplies the categories tab of the in-car media browser. loadContent asks the Flutter channel
 * for categories, caches them in `categories` and returns list items. onMediaItemSelected routes a
 * selected item by its media id prefix. Category and subcategory selections are resolved against
 * that cache, so they can only match after loadContent's reply has arrived. A match then yields
 * either subcategory items or, through a second Flutter call, items for its books.
 */
package ca.prirato.mantooqapp.androidauto.providers

import android.support.v4.media.MediaDescriptionCompat
import ca.prirato.mantooqapp.androidauto.AndroidAutoTemplateFactory
import ca.prirato.mantooqapp.androidauto.FlutterEngineMethodChannel
import ca.prirato.mantooqapp.androidauto.models.Category
import ca.prirato.mantooqapp.androidauto.models.SubCategory
import ca.prirato.mantooqapp.androidauto.models.TabType

/**
 * مزود المحتوى لتبويب التصنيفات في Android Auto
 */
class CategoriesTabProvider(
    override val flutterEngine: FlutterEngineMethodChannel,
    override val templateFactory: AndroidAutoTemplateFactory
) : AndroidAutoTabProvider {

    companion object {
        private const val TAG = "CategoriesTabProvider"
    }

    override val tabType: TabType = TabType.CATEGORIES
    
    // متغيرات لحفظ البيانات
    private var categories: List<Category> = emptyList()

    /**
     * The cache is replaced wholesale on each reply, so later selections resolve against the most
     * recent list received.
     */
    override fun loadContent(callback: (List<MediaDescriptionCompat>?) -> Unit) {
        flutterEngine.loadCategories({ categoriesList ->
            categories = categoriesList
            
            // An empty reply produces two items instead of none: a refresh item first, then the
            // informational `categories_empty` entry that selection later ignores.
            if (categoriesList.isNotEmpty()) {
                val items = templateFactory.createCategoryItems(categoriesList)
                callback(items)
            } else {
                // لا توجد تصنيفات: خيار التحديث + عنصر فارغ
                val items = mutableListOf(
                    templateFactory.createRefreshItem("categories"),
                    MediaDescriptionCompat.Builder()
                    .setMediaId("categories_empty")
                    .setTitle("لا توجد تصنيفات")
                    .setSubtitle("لا توجد تصنيفات متاحة")
                    .build()
                )
                callback(items)
            }
        })
    }

    override fun onMediaItemSelected(mediaId: String, callback: (List<MediaDescriptionCompat>?) -> Unit) {
        // None of these prefixes is a prefix of another, so the order of the branches does not
        // change which one wins. The empty placeholder and unknown ids both answer null.
        when {
            mediaId.startsWith("__CATEGORY__") -> {
                handleCategorySelection(mediaId, callback)
            }
            mediaId.startsWith("__SUBCATEGORY__") -> {
                handleSubcategorySelection(mediaId, callback)
            }
            mediaId.startsWith("__BOOK__") -> {
                handleBookSelection(mediaId, callback)
            }
            mediaId == "categories_empty" -> {
                // عنصر فارغ - لا حاجة لتغيير الشاشة
                callback(null)
            }
            else -> {
                callback(null)
            }
        }
    }

    private fun handleCategorySelection(mediaId: String, callback: (List<MediaDescriptionCompat>?) -> Unit) {
        val categoryId = templateFactory.extractCategoryId(mediaId)
        if (categoryId == null) {
            callback(null)
            return
        }

        // البحث عن التصنيف
        val category = categories.find { it.id == categoryId }
        // This also covers a selection that arrives before loadContent has filled the cache, since
        // `categories` starts as an empty list.
        if (category == null) {
            callback(null)
            return
        }

        // A category with children opens one level deeper, and a leaf category goes straight to
        // its books, so no category is shown both ways.
        if (category.subCategory.isNotEmpty()) {
            // عرض التصنيفات الفرعية
            val subcategoryItems = templateFactory.createSubCategoryItems(category.subCategory)
            callback(subcategoryItems)
        } else {
            // مباشرة جلب الكتب
            loadAndShowBooks(category.id, category.name, callback)
        }
    }

    private fun handleSubcategorySelection(mediaId: String, callback: (List<MediaDescriptionCompat>?) -> Unit) {
        val categoryId = templateFactory.extractCategoryId(mediaId)
        if (categoryId == null) {
            callback(null)
            return
        }

        // البحث عن التصنيف الفرعي
        val allSubcategories = categories.flatMap { it.subCategory }
        // Subcategory ids are searched across every category's children in order. If two share an
        // id, find returns the first one encountered.
        val subcategory = allSubcategories.find { it.id == categoryId }
        if (subcategory == null) {
            callback(null)
            return
        }

        loadAndShowBooks(subcategory.id, subcategory.name, callback)
    }

    /**
     * The result is deferred until loadCategoryBooks replies. Whatever createBookItems builds from
     * that reply is handed straight to the caller's callback.
     */
    private fun loadAndShowBooks(categoryId: String, categoryName: String, callback: (List<MediaDescriptionCompat>?) -> Unit) {
        flutterEngine.loadCategoryBooks(categoryId) { books ->
            val items = templateFactory.createBookItems(books)
            callback(items)
        }
    }

    private fun handleBookSelection(mediaId: String, callback: (List<MediaDescriptionCompat>?) -> Unit) {
        val bookGuid = templateFactory.extractBookGuid(mediaId)
        if (bookGuid == null) {
            callback(null)
            return
        }

        callback(null)
    }
}
