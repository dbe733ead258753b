/*
 * Bridges a Glide image load to a suspended coroutine. A loaded bitmap is cached under its URL and
 * resumes the continuation, while a failure or clearing resumes it with the channel's placeholder
 * bitmap.
 */
package ca.prirato.mantooqapp.androidauto

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume

internal class ImageLoadTarget(
    private val channel: FlutterEngineMethodChannel,
    private val url: String,
    private val continuation: CancellableContinuation<Bitmap>
) : CustomTarget<Bitmap>() {

    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
        channel.imageCache.put(url, resource)
        continuation.resume(resource)
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // The isActive check keeps a continuation that was already resumed from being resumed
        // again, which would throw.
        if (continuation.isActive) {
            continuation.resume(channel.placeholderBitmap)
        }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
        // Glide can clear the target after a load has finished, so the placeholder is only
        // delivered while the coroutine is still waiting.
        if (continuation.isActive) {
            continuation.resume(channel.placeholderBitmap)
        }
    }
}
