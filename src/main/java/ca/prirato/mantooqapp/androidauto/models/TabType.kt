package ca.prirato.mantooqapp.androidauto.models

/**
 * Enum defining all available tabs in Android Auto.
 * Used to uniquely identify tabs and their icons.
 */
enum class TabType(val id: String, val title: String, val iconUri: String) {
    HOME("home", "الرئيسية", "android.resource://ca.prirato.mantooqapp/drawable/ic_home"),
    DOWNLOADS("downloads", "التحميلات", "android.resource://ca.prirato.mantooqapp/drawable/ic_download"),
    CATEGORIES("categories", "التصنيفات", "android.resource://ca.prirato.mantooqapp/drawable/ic_categories"),
    COLLECTIONS("collections", "المجموعات", "android.resource://ca.prirato.mantooqapp/drawable/ic_folder");
    
    companion object {
        /**
         * Exact, case-sensitive match that returns null for an unknown id, and the first declared
         * tab if ids ever repeat.
         */
        fun fromId(id: String): TabType? = values().find { it.id == id }
    }
}
