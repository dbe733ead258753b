package format

import android.graphics.Bitmap
import compressor.ImageCompressor

/** The compressor of each format code the Dart side sends: 0 JPEG, 1 PNG, 3 WebP. */
object CompressFormatRegistry {
    @JvmField val formats: Map<Int, ImageCompressor> = mapOf(
        0 to ImageCompressor(Bitmap.CompressFormat.JPEG),
        1 to ImageCompressor(Bitmap.CompressFormat.PNG),
        // WEBP rather than WEBP_LOSSY, which Android has only from API 30 on.
        3 to ImageCompressor(Bitmap.CompressFormat.WEBP),
    )
}
