package compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import com.fluttercandies.flutter_image_compress.exception.CompressError
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlin.math.max
import kotlin.math.min

/** Compresses images into one format through Android's Bitmap classes. */
class ImageCompressor(private val format: Bitmap.CompressFormat) {

    /**
     * Decodes bytes, shrinks the image to the smallest size that still covers minWidth by
     * minHeight (never enlarging it), turns it by rotate degrees and writes it to out at the
     * quality. With keepExif, a JPEG keeps the source's EXIF header, its orientation reset since
     * the pixels are turned already.
     */
    fun compress(context: Context, bytes: ByteArray, out: OutputStream, minWidth: Int, minHeight: Int, quality: Int, rotate: Int, keepExif: Boolean, inSampleSize: Int) {
        val options = BitmapFactory.Options()
        options.inSampleSize = inSampleSize
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: throw CompressError("The image cannot be decoded")
        val scale = max(1f, min(bitmap.width / minWidth.toFloat(), bitmap.height / minHeight.toFloat()))
        val matrix = Matrix()
        matrix.postScale(1 / scale, 1 / scale)
        matrix.postRotate(rotate.toFloat())
        val image = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        val encoded = ByteArrayOutputStream()
        if (!image.compress(format, quality, encoded)) {
            throw CompressError("The image cannot be encoded")
        }
        val exif = if (keepExif && format == Bitmap.CompressFormat.JPEG) exifSegment(bytes) else null
        if (exif == null) {
            encoded.writeTo(out)
            return
        }
        val jpeg = encoded.toByteArray()
        val file = File.createTempFile("compress", ".jpg", context.cacheDir)
        try {
            file.outputStream().use {
                it.write(jpeg, 0, 2)
                it.write(exif)
                it.write(jpeg, 2, jpeg.size - 2)
            }
            val header = ExifInterface(file)
            header.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            header.saveAttributes()
            out.write(file.readBytes())
        } finally {
            file.delete()
        }
    }

    /** The JPEG's EXIF (APP1) segment, marker included, or null when it has none. */
    private fun exifSegment(jpeg: ByteArray): ByteArray? {
        var i = 2
        while (i + 10 <= jpeg.size && jpeg[i] == 0xFF.toByte()) {
            val marker = jpeg[i + 1].toInt() and 0xFF
            val end = i + 2 + ((jpeg[i + 2].toInt() and 0xFF) shl 8 or (jpeg[i + 3].toInt() and 0xFF))
            if (marker == 0xE1 && String(jpeg, i + 4, 4, Charsets.US_ASCII) == "Exif") {
                return jpeg.copyOfRange(i, min(end, jpeg.size))
            }
            if (marker == 0xDA) {
                return null
            }
            i = end
        }
        return null
    }
}
