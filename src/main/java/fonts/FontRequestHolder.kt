package fonts

import androidx.core.provider.FontRequest

// The font request that the emoji font is loaded with.
class FontRequestHolder(val request: FontRequest)
