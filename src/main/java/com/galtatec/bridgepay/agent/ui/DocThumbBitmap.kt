package com.galtatec.bridgepay.agent.ui

import android.graphics.Bitmap

/** Decodes one doc's base64 into its thumbnail bitmap via [b64Thumb]. */
internal suspend fun docThumbBitmap(b64: String): Bitmap? = b64Thumb(b64)
