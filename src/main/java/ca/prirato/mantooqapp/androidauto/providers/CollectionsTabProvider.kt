/*
 * Builds the collections tab from two independent Flutter requests, playlists and routines, and
 * turns a selected entry into a playback request. loadContent keeps both results and a loaded flag
 * for each in local variables captured by its two reply lambdas. Each reply stores its data, sets
 * its own flag and calls checkAndCreateTemplate, which emits only once both flags are set,
 * whichever reply arrives last. Each entry's media id encodes its state as a prefix, and
 * onMediaItemSelected reads that prefix back to decide whether anything plays.
 */
package ca.prirato.mantooqapp.androidauto.providers

import android.support.v4.media.MediaDescriptionCompat
import ca.prirato.mantooqapp.androidauto.AndroidAutoTemplateFactory
import ca.prirato.mantooqapp.androidauto.FlutterEngineMethodChannel
import ca.prirato.mantooqapp.androidauto.models.Playlist
import ca.prirato.mantooqapp.androidauto.models.Routine
import ca.prirato.mantooqapp.androidauto.models.TabType

/**
 * مزود المحتوى لتبويب المجموعات في Android Auto
 */
class CollectionsTabProvider(
    override val flutterEngine: FlutterEngineMethodChannel,
    override val templateFactory: AndroidAutoTemplateFactory
) : AndroidAutoTabProvider {

    companion object {
        private const val TAG = "CollectionsTabProvider"
    }

    override val tabType: TabType = TabType.COLLECTIONS

    override fun loadContent(callback: (List<MediaDescriptionCompat>?) -> Unit) {
        // متغيرات لحفظ البيانات المحملة
        var playlistsLoaded = false
        var routinesLoaded = false
        var playlistsData: List<Playlist> = emptyList()
        var routinesData: List<Routine> = emptyList()
        
        // دالة للتحقق من اكتمال التحميل وإنشاء التمبلت
        fun checkAndCreateTemplate() {
            // This runs after each reply but does nothing until both replies have arrived. The
            // list is then built in a fixed order: the playlist header and playlists, then the
            // routine header and routines. A header is added only when its section has entries.
            if (playlistsLoaded && routinesLoaded) {
                val items = mutableListOf<MediaDescriptionCompat>()
                
                // إضافة العناصر المحملة
                if (playlistsData.isNotEmpty()) {
                    // إضافة عنوان لقسم قوائم التشغيل
                    items.add(
                        MediaDescriptionCompat.Builder()
                            .setMediaId("__PLAYLISTS_HEADER")
                            .setTitle("🎵 قوائم التشغيل")
                            .setDescription("قوائم التشغيل المحفوظة")
                            .build()
                    )
                    // Playlists with zero books get the `__PLAYLIST_EMPTY__` prefix so that
                    // selecting them starts nothing. For example, id 7 with 0 books becomes
                    // `__PLAYLIST_EMPTY__7`, and with 3 books it becomes `__PLAYLIST__7`.
                    playlistsData.forEach { playlist ->
                        // Use PLAYLIST_EMPTY_ prefix for playlists with 0 books
                        val mediaId = if (playlist.bookCount == 0) {
                            "__PLAYLIST_EMPTY__${playlist.id}"
                        } else {
                            "__PLAYLIST__${playlist.id}"
                        }
                        items.add(
                            MediaDescriptionCompat.Builder()
                                .setMediaId(mediaId)
                                .setTitle(playlist.name)
                                .setSubtitle(formatBookCount(playlist.bookCount))
                                .build()
                        )
                    }
                }
                
                if (routinesData.isNotEmpty()) {
                    // إضافة عنوان لقسم الروتينات
                    items.add(
                        MediaDescriptionCompat.Builder()
                            .setMediaId("__ROUTINES_HEADER")
                            .setTitle("📋 الروتينات")
                            .setDescription("روتينات الاستماع الخاصة بك")
                            .build()
                    )
                    routinesData.forEach { routine ->
                        // Determine appropriate mediaId and title based on routine status
                        val isCompleted = routine.isCompleted
                        // Completion is checked before emptiness, so a completed routine with zero
                        // books still gets the completed prefix and the checkmark title rather
                        // than the empty prefix.
                        val mediaId = when {
                            isCompleted -> "__ROUTINE_COMPLETED__${routine.id}"
                            routine.bookCount == 0 -> "__ROUTINE_EMPTY__${routine.id}"
                            else -> "__ROUTINE__${routine.id}"
                        }
                        // Add checkmark prefix for completed routines
                        val displayTitle = if (isCompleted) "\u2714\uFE0E ${routine.name}" else routine.name
                        items.add(
                            MediaDescriptionCompat.Builder()
                                .setMediaId(mediaId)
                                .setTitle(displayTitle)
                                .setSubtitle(formatBookCount(routine.bookCount))
                                .build()
                        )
                    }
                }
                
                // إضافة رسالة للحالة الفارغة
                if (items.isEmpty()) {
                    // After this step `items` can no longer be empty, so the test below reduces to
                    // whether this placeholder is the only entry.
                    items.add(
                        MediaDescriptionCompat.Builder()
                            .setMediaId("__EMPTY_COLLECTIONS__")
                            .setTitle("لا يوجد مجموعات")
                            .setSubtitle("قم بإنشاء قوائم تشغيل أو روتينات في التطبيق")
                            .build()
                    )
                }
                
                // Example: no playlists and no routines gives [refresh item,
                // `__EMPTY_COLLECTIONS__`]. A single playlist gives [playlists header, playlist]
                // with no refresh item.
                val wrappedItems = if (items.isNotEmpty() &&
                    !(items.size == 1 && items[0].mediaId == "__EMPTY_COLLECTIONS__")) {
                    items // Data loaded, return items directly
                } else {
                    // Empty state with refresh option
                    val emptyItems = mutableListOf<MediaDescriptionCompat>()
                    emptyItems.add(templateFactory.createRefreshItem("collections"))
                    emptyItems.addAll(items)
                    emptyItems
                }

                // If either load callback fires again after both flags are set, the whole list is
                // rebuilt and the callback is invoked once more.
                callback(wrappedItems)
            }
        }

        // تحميل قوائم التشغيل
        flutterEngine.loadPlaylists({ loadedPlaylists ->
            playlistsData = loadedPlaylists
            // Both requests are started back to back without waiting for each other. The order of
            // their replies does not matter, because each reply sets only its own flag.
            playlistsLoaded = true
            checkAndCreateTemplate()
        })

        // تحميل الروتينات
        flutterEngine.loadRoutines({ loadedRoutines ->
            routinesData = loadedRoutines
            routinesLoaded = true
            checkAndCreateTemplate()
        })
    }

    override fun onMediaItemSelected(
        mediaId: String,
        callback: (List<MediaDescriptionCompat>?) -> Unit
    ) {
        when {
            // The two header ids match none of these prefixes and fall to the final branch. The
            // prefixes differ in the character after the shared stem, so the branch order does not
            // change the outcome.
            mediaId.startsWith("__PLAYLIST__") -> {
                // Extract playlist ID and play it
                val playlistId = mediaId.removePrefix("__PLAYLIST__")
                // Playback is handed to the Flutter side, and the caller receives null rather than
                // a new list of items.
                flutterEngine.playPlaylist(playlistId)
                callback(null)
            }
            mediaId.startsWith("__PLAYLIST_EMPTY__") -> {
                // Empty playlist - nothing to play
                callback(null)
            }
            // A completed routine is neither replayed nor opened; its selection only returns null.
            mediaId.startsWith("__ROUTINE_COMPLETED__") -> {
                // Completed routine - do nothing (prevent replay)
                callback(null)
            }
            mediaId.startsWith("__ROUTINE__") -> {
                // Extract routine ID and play it
                val routineId = mediaId.removePrefix("__ROUTINE__")
                flutterEngine.playRoutine(routineId)
                callback(null)
            }
            mediaId.startsWith("__ROUTINE_EMPTY__") -> {
                // Empty routine - nothing to play
                callback(null)
            }
            else -> {
                // Unknown MediaId
                callback(null)
            }
        }
    }

    /**
     * Maps a count to its Arabic phrase: 0, 1 and 2 have fixed wording, 5 gives "5 كتب" and 11
     * gives "11 كتاباً". Negative counts also take the `<= 10` branch.
     */
    private fun formatBookCount(count: Int): String {
        return when {
            count == 0 -> "لا توجد كتب"
            count == 1 -> "كتاب واحد"
            count == 2 -> "كتابان"
            count <= 10 -> "$count كتب"
            else -> "$count كتاباً"
        }
    }
}
