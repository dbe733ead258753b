package callbacks

import android.graphics.Typeface

// Told once whether the emoji font loaded.
interface EmojiCompatCallback {
    fun onLoaded(typeface: Typeface)

    fun onFailed(throwable: Throwable)
}
