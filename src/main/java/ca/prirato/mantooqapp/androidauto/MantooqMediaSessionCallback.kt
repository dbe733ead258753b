/*
 * Forwards each transport command from the media session to the service's audio controller, and
 * swallows any exception it throws. Play-from-media-id is the only command with its own logic. It
 * first asks the Flutter engine for premium access. Only on a true answer does it route the id to
 * a service handler, either as a chapter selection, by a special prefix, or as a book id.
 */
package ca.prirato.mantooqapp.androidauto

import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat

/**
 * Handles media session callbacks from the Android Auto UI.
 */
class MantooqMediaSessionCallback(
    private val service: MantooqMediaBrowserService,
) : MediaSessionCompat.Callback() {
    override fun onPlay() {
        try {
            // Either the controller or its transport controls may be null, and then the call does
            // nothing; every transport method below follows this pattern.
            service.audioServiceController?.transportControls?.play()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onPause() {
        try {
            service.audioServiceController?.transportControls?.pause()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onStop() {
        try {
            service.audioServiceController?.transportControls?.stop()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onSkipToNext() {
        try {
            service.audioServiceController?.transportControls?.skipToNext()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onSkipToPrevious() {
        try {
            service.audioServiceController?.transportControls?.skipToPrevious()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onFastForward() {
        try {
            service.audioServiceController?.transportControls?.fastForward()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onRewind() {
        try {
            service.audioServiceController?.transportControls?.rewind()
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onSeekTo(pos: Long) {
        try {
            service.audioServiceController?.transportControls?.seekTo(pos)
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onSetPlaybackSpeed(speed: Float) {
        try {
            service.audioServiceController?.transportControls?.setPlaybackSpeed(speed)
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onSetShuffleMode(shuffleMode: Int) {
        try {
            service.audioServiceController?.transportControls?.setShuffleMode(shuffleMode)
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onSkipToQueueItem(id: Long) {
        try {
            service.audioServiceController?.transportControls?.skipToQueueItem(id)
        } catch (e: Exception) {
            // Controller errors are ignored.
        }
    }

    override fun onPlayFromMediaId(
        mediaId: String?,
        extras: Bundle?,
    ) {
        // A null id is dropped before the premium check, so no premium callback is registered for
        // it.
        if (mediaId == null) return
        try {
            // Premium gate: check if user has premium access
            service.flutterEngine.hasPremium { hasPremium ->
                if (!hasPremium) {
                    // Without premium, the service shows its message for this id and nothing
                    // plays; the labeled return leaves only this lambda.
                    service.showPremiumMessageForContent(mediaId)
                    return@hasPremium
                }

                // The chapter selection is tested before any prefix, so an id that the template
                // factory parses into a book and chapter plays that chapter.
                val chapterSelection = service.templateFactory.extractChapterSelection(mediaId)
                when {
                    chapterSelection != null
                    -> {
                        val (bookGuid, chapterIndex) = chapterSelection
                        service.flutterEngine.playChapter(bookGuid, chapterIndex)
                    }
                    // No marker below is a prefix of another, because each one continues
                    // differently after its first word, so their order does not change which
                    // branch runs. The marker is removed before the id is passed on.
                    mediaId.startsWith("__PLAYLIST__")
                    -> service.handlePlaylistPlayback(mediaId.removePrefix("__PLAYLIST__"))
                    mediaId.startsWith("__PLAYLIST_EMPTY__")
                    -> service.showEmptyItemMessage()
                    mediaId.startsWith("__ROUTINE_COMPLETED__")
                    -> service.showCompletedRoutineMessage()
                    mediaId.startsWith("__ROUTINE__")
                    -> service.handleRoutinePlayback(mediaId.removePrefix("__ROUTINE__"))
                    mediaId.startsWith("__ROUTINE_EMPTY__")
                    -> service.showEmptyItemMessage()
                    else -> {
                        // Normal book content — play the book
                        val extractedPlaylistId = service.templateFactory.extractBookGuid(mediaId)
                        // If no book guid can be extracted from the id, nothing plays and no
                        // message is shown.
                        if (extractedPlaylistId != null) {
                            service.handleBookPlayback(extractedPlaylistId)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Errors while starting playback are ignored.
        }
    }
}
