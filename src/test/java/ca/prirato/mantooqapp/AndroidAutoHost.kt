/*
 * Runs the whole app as one scripted session and prints each step, so the output reads as a log of
 * what the system and a car host would see. The audio service is built first and its binder
 * registered, so that a bind from the browser service reaches it. The browser service then answers
 * the root request, and any activities it asked for are launched. After four seconds of main
 * looper time the root is browsed again, followed by every tab, a category, a book's chapters and
 * collections, and finally playback through a media controller.
 */
package ca.prirato.mantooqapp

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import androidx.media.browse
import androidx.media.settle
import androidx.media.MediaBrowserServiceCompat
import ca.prirato.mantooqapp.androidauto.MantooqMediaBrowserService
import com.ryanheise.audioservice.AudioService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start: plays the hosts' part under Robolectric. As Android it creates the application, the
 * audio service and the media browser service and launches the activity the app asks for; as
 * Android Auto it browses the app and plays an item, printing what a car would show.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class AndroidAutoHost {
    /**
     * The package name passed as the caller to onGetRoot.
     */
    private val androidAuto = "com.google.android.projection.gearhead"
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        println("== Android starts ${app.javaClass.simpleName}, the audio service and the media browser service")
        val audio = Robolectric.buildService(AudioService::class.java).create().get()
        // Maps the audio service's component to its binder, so a bindService call from inside the
        // app connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioService::class.java),
            audio.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE))
        )
        val service = Robolectric.buildService(MantooqMediaBrowserService::class.java).create().get()

        println("== Android Auto connects as $androidAuto")
        println("root: ${service.onGetRoot(androidAuto, 0, null)?.rootId}")
        // Activities requested while the root was being answered are launched before the first
        // browse.
        launchStartedActivities()
        show(service, "__ROOT__")
        println("== Time passes while the app warms up")
        // Four seconds of looper time let delayed loads and retries finish before the root is
        // browsed a second time.
        advance(4000)
        launchStartedActivities()
        val tabs = show(service, "__ROOT__")

        for (tab in tabs) show(service, tab.mediaId!!)
        // Uses the first browsable category row and, under it, the first subcategory if there is
        // one; the !! operators assume every item carries an id.
        val category = show(service, "categories").first { it.isBrowsable && it.mediaId!!.startsWith("__CATEGORY__") }
        val inCategory = show(service, category.mediaId!!)
        inCategory.firstOrNull { it.mediaId!!.startsWith("__SUBCATEGORY__") }?.let { show(service, it.mediaId!!) }
        val book = show(service, "downloads").first { it.isPlayable }
        // A book's chapters are browsed under its id with the __CHAPTERS__ prefix.
        show(service, "__CHAPTERS__" + book.mediaId)
        show(service, "collections")

        // The controller drives the service's own session; settle after each command lets the
        // session act on it before its state is printed.
        val controller = MediaControllerCompat(app, service.sessionToken!!)
        println("== Android Auto plays ${book.mediaId}")
        controller.transportControls.playFromMediaId(book.mediaId, null)
        settle()
        printSession(controller)
        println("== Android Auto sends pause")
        controller.transportControls.pause()
        settle()
        printSession(controller)
    }

    /**
     * Browses one parent and prints one row per item with its id, title, subtitle and browsable or
     * playable flags. It returns the items so the caller can walk deeper.
     */
    private fun show(service: MantooqMediaBrowserService, parentId: String): List<MediaBrowserCompat.MediaItem> {
        val items = browse(service, parentId)
        println("-- screen $parentId")
        for (item in items) {
            val flags = listOfNotNull("browsable".takeIf { item.isBrowsable }, "playable".takeIf { item.isPlayable })
            println("   ${item.mediaId} | ${item.description.title} | ${item.description.subtitle ?: ""} | $flags")
        }
        return items
    }

    private fun printSession(controller: MediaControllerCompat) {
        val metadata = controller.metadata
        println("   metadata: ${metadata?.description?.mediaId} | ${metadata?.description?.title} | ${metadata?.description?.subtitle}")
        val state = controller.playbackState
        println("   state: ${state?.state} position=${state?.position} speed=${state?.playbackSpeed}")
        println("   queue: ${controller.queue.orEmpty().map { "${it.queueId}:${it.description.title}" }}")
    }

    /** Android starts each activity the app asked for. */
    private fun launchStartedActivities() {
        // Drains the started-activity queue and sets up each activity fully. An activity started
        // during a setup is picked up on a later turn of the loop.
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: return
            println("== Android launches ${intent.component?.shortClassName} ${intent.extras?.keySet()?.toList()}")
            Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }
    }

    /**
     * Moves the main looper's clock forward and runs every task that falls due within that time.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
