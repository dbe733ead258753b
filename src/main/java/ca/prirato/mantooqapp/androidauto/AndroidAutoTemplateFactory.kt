/*
 * Builds the browse items, now-playing metadata and playback state that an Android Auto media
 * browser shows, from book, category and chapter models, and parses the media IDs it produced back
 * into GUIDs, category IDs and chapter positions. Each item's ID is a fixed prefix joined directly
 * to a raw ID, and the extract methods and isPlayableItem rely on those same prefixes, so the two
 * sides must change together. Empty lists produce a single placeholder whose ID ends in "_empty",
 * which isPlayableItem always rejects. No method keeps state between calls.
 */
package ca.prirato.mantooqapp.androidauto

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat

import ca.prirato.mantooqapp.androidauto.models.Book
import ca.prirato.mantooqapp.androidauto.models.Category
import ca.prirato.mantooqapp.androidauto.models.Chapter
import ca.prirato.mantooqapp.androidauto.models.SubCategory
import ca.prirato.mantooqapp.androidauto.models.TabType

/**
 * Factory for creating template-based Android Auto interfaces
 * Focuses on creating media descriptions that work well with Android Auto's list templates
 */
class AndroidAutoTemplateFactory(
    private val context: Context,
    private val flutterEngine: FlutterEngineMethodChannel
) {
    /**
     * Prefixes are joined to IDs with no separator, so each prefix must stay distinct from the
     * start of every other prefix for the startsWith tests below to tell them apart.
     */
    companion object {
        // Media ID prefixes for different content types
        const val MEDIA_ID_ROOT = "__ROOT__"
        const val MEDIA_ID_LOADING = "__LOADING__"
        const val MEDIA_ID_BOOK_PREFIX = "__BOOK__"
        const val MEDIA_ID_CHAPTER_PREFIX = "__CHAPTER__"
        const val MEDIA_ID_CATEGORY_PREFIX = "__CATEGORY__"
        const val MEDIA_ID_SUBCATEGORY_PREFIX = "__SUBCATEGORY__"
        const val MEDIA_ID_CHAPTERS_PARENT_PREFIX = "__CHAPTERS__"
        const val MEDIA_ID_REFRESH_PREFIX = "__REFRESH__"
        const val MEDIA_ID_PLAYLIST_PREFIX = "__PLAYLIST__"
        const val MEDIA_ID_EMPTY_PLAYLIST_PREFIX = "__PLAYLIST_EMPTY__"
        const val MEDIA_ID_ROUTINE_PREFIX = "__ROUTINE__"
        const val MEDIA_ID_EMPTY_ROUTINE_PREFIX = "__ROUTINE_EMPTY__"
        const val MEDIA_ID_COMPLETED_ROUTINE_PREFIX = "__ROUTINE_COMPLETED__"
        const val MEDIA_ID_HOME = "home"
        const val MEDIA_ID_DOWNLOADS = "downloads"
        const val MEDIA_ID_CATEGORIES = "categories"
    }

    /**
     * Create root menu items for tab navigation
     */
    fun createRootMenu(): List<MediaDescriptionCompat> {
        // The tabs appear in this order, and each takes its media ID from TabType.id, not from the
        // MEDIA_ID_HOME-style constants.
        return listOf(
            createTabMediaItem(TabType.HOME),
            createTabMediaItem(TabType.DOWNLOADS),
            createTabMediaItem(TabType.CATEGORIES),
            createTabMediaItem(TabType.COLLECTIONS)
        )
    }

    /**
     * Create media descriptions for a book list
     */
    fun createBookItems(books: List<Book>, prefix: String = MEDIA_ID_BOOK_PREFIX): List<MediaDescriptionCompat> {
        // An empty list yields one placeholder rather than an empty result; with the default
        // prefix its ID is "__BOOK___empty".
        if (books.isEmpty()) {
            return listOf(createEmptyBooksMessage(prefix))
        }

        return books.map { book ->
            createBookMediaItem(book, prefix)
        }
    }

    /**
     * Create media descriptions for category list
     */
    fun createCategoryItems(categories: List<Category>): List<MediaDescriptionCompat> {
        // This placeholder has no extras, so a consumer reading the "type" extra gets nothing for
        // it.
        if (categories.isEmpty()) {
            return listOf(
                MediaDescriptionCompat.Builder()
                    .setMediaId("${MEDIA_ID_CATEGORY_PREFIX}_empty")
                    .setTitle("لا توجد تصنيفات")
                    .setSubtitle("لا توجد تصنيفات متاحة")
                    .build()
            )
        }

        return categories.map { category ->
            MediaDescriptionCompat.Builder()
                .setMediaId("$MEDIA_ID_CATEGORY_PREFIX${category.id}")
                .setTitle(category.name)
                .setExtras(Bundle().apply {
                    putString("type", "category")
                    putString("categoryId", category.id)
                    // Lets the consumer decide whether tapping the category should open
                    // subcategories, without another lookup.
                    putBoolean("hasSubcategories", category.subCategory.isNotEmpty())
                })
                .build()
        }
    }

    /**
     * Create media descriptions for chapters list
     */
    fun createChapterItems(chapters: List<Chapter>, bookGuid: String): List<MediaDescriptionCompat> {
        if (chapters.isEmpty()) {
            return listOf(
                MediaDescriptionCompat.Builder()
                    .setMediaId("${MEDIA_ID_CHAPTER_PREFIX}_empty")
                    .setTitle("لا توجد فصول")
                    .setSubtitle("لا توجد فصول متاحة")
                    .build()
            )
        }

        // The index is the chapter's position in this list, not a field of Chapter; for GUID "abc"
        // the third chapter gets ID "__CHAPTER__abc_2", which extractChapterSelection splits back
        // apart.
        return chapters.mapIndexed { index, chapter ->
            MediaDescriptionCompat.Builder()
                .setMediaId("$MEDIA_ID_CHAPTER_PREFIX${bookGuid}_$index")
                .setTitle(chapter.name)
                .setSubtitle(formatDuration(chapter.duration))
                .setExtras(Bundle().apply {
                    putString("type", "chapter")
                    putString("bookGuid", bookGuid)
                    putInt("chapterIndex", index)
                    putBoolean("playable", chapter.playable)
                })
                .build()
        }
    }

    /**
     * Create media descriptions for subcategories
     */
    fun createSubCategoryItems(subCategories: List<SubCategory>): List<MediaDescriptionCompat> {
        // Unlike the other list builders, an empty input gives an empty list here, with no
        // placeholder.
        return subCategories.map { subCategory ->
            MediaDescriptionCompat.Builder()
                .setMediaId("$MEDIA_ID_SUBCATEGORY_PREFIX${subCategory.id}")
                .setTitle(subCategory.name)
                .setExtras(Bundle().apply {
                    putString("type", "subcategory")
                    putString("subcategoryId", subCategory.id)
                })
                .build()
        }
    }

    /**
     * Create MediaMetadata for currently playing item
     */
    fun createNowPlayingMetadata(
        book: Book,
        duration: Long = 0L,
        position: Long = 0L,
        speed: Double = 1.0
    ): MediaMetadataCompat {
        // The media ID is the bare GUID with no prefix, and the speed is shown in three text
        // fields; for author "A" at 1.5 the artist line reads "A • 1.5x".
        return MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, book.guid)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, book.title)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "${book.author} • ${speed}x")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, book.imageLink)
            .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, book.imageLink)
            .putString("android.media.metadata.GENRE", "سرعة التشغيل: ${speed}x")
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "منطوق - ${speed}x")
            .build()
    }

    /**
     * Create PlaybackState for current playback
     */
    fun createPlaybackState(
        state: Int = PlaybackStateCompat.STATE_NONE,
        position: Long = 0L,
        speed: Float = 1.0f,
        actions: Long = getDefaultActions(),
        customActions: List<PlaybackStateCompat.CustomAction> = emptyList()
    ): PlaybackStateCompat {
        // The default actions argument is evaluated on each call that omits it, so every state
        // built that way advertises the same action set.
        val builder = PlaybackStateCompat.Builder()
            .setState(state, position, speed)
            .setActions(actions)

        // Custom actions are added in list order, which is the order they are passed to the
        // builder.
        customActions.forEach { customAction ->
            builder.addCustomAction(customAction)
        }

        return builder.build()
    }

    /**
     * Create MediaDescriptionCompat for a Book
     */
    private fun createBookMediaItem(book: Book, prefix: String = MEDIA_ID_BOOK_PREFIX): MediaDescriptionCompat {
        // The GUID is also stored in the extras, so a consumer can read it without stripping the
        // prefix from the media ID.
        return  MediaDescriptionCompat.Builder()
            .setMediaId("$prefix${book.guid}")
            .setTitle(book.title)
            .setSubtitle(book.author)
            .setIconBitmap(book.imageLink)
            .setExtras(Bundle().apply {
                putString("type", "book")
                putString("guid", book.guid)
                putString("thumbnail", book.thumbnail)
            })
            .build()
    }

    /**
     * Create MediaDescriptionCompat for a Tab
     */
    private fun createTabMediaItem(type: TabType): MediaDescriptionCompat {
        // The icon is given as a URI parsed from the tab's string, not as a bitmap like book
        // items.
        return MediaDescriptionCompat.Builder()
            .setMediaId(type.id)
            .setTitle(type.title)
            .setIconUri(Uri.parse(type.iconUri))
            .setExtras(Bundle().apply {
                putString("type", "tab")
            })
            .build()
    }

    /**
     * Create empty message for when no books are available
     */
    private fun createEmptyBooksMessage(prefix: String): MediaDescriptionCompat {
        // The ID is the prefix plus "_empty"; this item carries no extras.
        return MediaDescriptionCompat.Builder()
            .setMediaId("${prefix}_empty")
            .setTitle("لا توجد كتب")
            .setSubtitle("لا يوجد محتوى متاح")
            .build()
    }

    /**
     * Create media descriptions for recent books section
     */
    fun createRecentBooksSection(books: List<Book>): List<MediaDescriptionCompat> {
        // Returns either one "recent_empty" placeholder or a header followed by the books; it
        // never returns an empty list.
        val items = mutableListOf<MediaDescriptionCompat>()

        if (books.isEmpty()) {
            items.add(
                MediaDescriptionCompat.Builder()
                    .setMediaId("recent_empty")
                    .setTitle("لا توجد كتب مسموعة مؤخراً")
                    .setSubtitle("ابدأ بالاستماع لرؤية الكتب هنا")
                    .build()
            )
        } else {
            // Add header
            items.add(
                MediaDescriptionCompat.Builder()
                    .setMediaId("recent_header")
                    .setTitle("الكتب الأخيرة")
                    .setExtras(Bundle().apply {
                        // The header's ID "recent_header" matches no playable prefix, so
                        // isPlayableItem returns false for it.
                        putString("type", "header")
                    })
                    .build()
            )

            // Add books
            items.addAll(createBookItems(books, "recent_book_"))
        }

        return items
    }

    /**
     * Create refresh item for manual content refresh
     */
    fun createRefreshItem(parentId: String): MediaDescriptionCompat {
        // The parent ID is kept both in the media ID and in the "parent_id" extra, so a consumer
        // can read it without parsing the prefix.
        return MediaDescriptionCompat.Builder()
            .setMediaId("$MEDIA_ID_REFRESH_PREFIX$parentId")
            .setTitle("🔄 تحديث")
            .setSubtitle("انقر لتحديث المحتوى")
            .setExtras(Bundle().apply {
                putString("type", "refresh")
                putString("parent_id", parentId)
            })
            .build()
    }

    /**
     * Format duration for display as minutes:seconds
     */
    private fun formatDuration(seconds: Int): String {
        // Zero, negative or unknown durations show as "--:--".
        if (seconds <= 0) return "--:--"

        // Minutes are not wrapped into hours: 125 gives "2:05" and 3725 gives "62:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60)
    }

    /**
     * Format book count for display
     */
    private fun formatBookCount(count: Int): String {
        // Picks the Arabic noun form by count: separate words for 0, 1 and 2, one plural form for
        // 3 to 10 and another above 10; for example 5 gives "5 كتب" and 11 gives "11 كتاباً".
        return when {
            count == 0 -> "لا توجد كتب"
            count == 1 -> "كتاب واحد"
            count == 2 -> "كتابان"
            count <= 10 -> "$count كتب"
            else -> "$count كتاباً"
        }
    }

    /**
     * Get default playback actions
     */
    private fun getDefaultActions(): Long {
        // The action constants are bit flags, so OR-ing them builds one mask that advertises every
        // listed action at once.
        return PlaybackStateCompat.ACTION_PLAY_PAUSE
            .or(PlaybackStateCompat.ACTION_PLAY)
            .or(PlaybackStateCompat.ACTION_PAUSE)
            .or(PlaybackStateCompat.ACTION_REWIND)
            .or(PlaybackStateCompat.ACTION_FAST_FORWARD)
            .or(PlaybackStateCompat.ACTION_SKIP_TO_NEXT)
            .or(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)
            .or(PlaybackStateCompat.ACTION_SEEK_TO)
    }

    /**
     * Check if a media ID is playable
     */
    fun isPlayableItem(mediaId: String): Boolean {
        // Branch order matters only where one prefix test would also accept another's IDs. Refresh
        // IDs and the "<prefix>_empty" placeholders are explicitly not playable.
        return when {
            // Checked first so every placeholder, such as "__BOOK___empty" or "recent_empty", is
            // rejected before a prefix test could accept it; a real ID whose GUID ends in "_empty"
            // is rejected as well.
            mediaId.endsWith("_empty") -> false
            mediaId.startsWith(MEDIA_ID_BOOK_PREFIX) -> true
            mediaId.startsWith("recent_book_") -> true
            mediaId.startsWith(MEDIA_ID_CHAPTER_PREFIX) -> true
            mediaId.startsWith(MEDIA_ID_PLAYLIST_PREFIX) && !mediaId.startsWith(MEDIA_ID_EMPTY_PLAYLIST_PREFIX) -> true
            mediaId.startsWith(MEDIA_ID_ROUTINE_PREFIX) &&
                    !mediaId.startsWith(MEDIA_ID_COMPLETED_ROUTINE_PREFIX) &&
                    !mediaId.startsWith(MEDIA_ID_EMPTY_ROUTINE_PREFIX) -> true
            mediaId.startsWith(MEDIA_ID_REFRESH_PREFIX) -> false
            else -> false
        }
    }

    /**
     * Extract book GUID from media ID
     */
    fun extractBookGuid(mediaId: String): String? {
        return when {
            // Returns whatever follows the prefix; for the book placeholder "__BOOK___empty" that
            // is "_empty".
            mediaId.startsWith(MEDIA_ID_BOOK_PREFIX) -> mediaId.removePrefix(MEDIA_ID_BOOK_PREFIX)
            mediaId.startsWith("recent_book_") -> mediaId.removePrefix("recent_book_")
            else -> null
        }
    }

    /**
     * Extract category ID from media ID
     */
    fun extractCategoryId(mediaId: String): String? {
        return when {
            mediaId.startsWith(MEDIA_ID_CATEGORY_PREFIX) -> mediaId.removePrefix(MEDIA_ID_CATEGORY_PREFIX)
            // Category and subcategory IDs come back the same way, so the caller cannot tell which
            // kind it got from the result alone.
            mediaId.startsWith(MEDIA_ID_SUBCATEGORY_PREFIX) -> mediaId.removePrefix(MEDIA_ID_SUBCATEGORY_PREFIX)
            else -> null
        }
    }

    /**
     * Extract chapter selection (book GUID, chapter index) from media ID
     */
    fun extractChapterSelection(mediaId: String): Pair<String, Int>? {
        return if (mediaId.startsWith(MEDIA_ID_CHAPTER_PREFIX)) {
            // Splitting on "_" and rejoining all but the last part keeps GUIDs that contain
            // underscores: "__CHAPTER__ab_cd_3" gives ("ab_cd", 3).
            val parts = mediaId.removePrefix(MEDIA_ID_CHAPTER_PREFIX).split("_")
            // An ID with no underscore after the prefix yields null, and a last part that is not
            // an integer returns null from the whole method; the placeholder "__CHAPTER___empty"
            // splits into "" and "empty" and so gives null.
            if (parts.size >= 2) {
                Pair(
                    parts.dropLast(1).joinToString("_"),
                    parts.lastOrNull()?.toIntOrNull() ?: return null
                )
            } else null
        } else null
    }
}
