package exif

import android.media.ExifInterface
import java.io.InputStream

/** Reads an image's EXIF header. */
class ExifReader(input: InputStream) {
    private val exif = ExifInterface(input)

    /**
     * The clockwise turn, in degrees, that the EXIF orientation asks for; 0 when it asks none. A
     * flipped orientation counts as the flip followed by its turn.
     */
    fun rotationDegrees(): Int {
        return when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSVERSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSPOSE -> 270
            else -> 0
        }
    }
}
