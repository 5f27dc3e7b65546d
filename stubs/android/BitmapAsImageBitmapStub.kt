// Stand-in for androidx.compose.ui.graphics.asImageBitmap (android.graphics.Bitmap -> ImageBitmap, ui-graphics-android
// only): the bitmap's pixels, handed over as PNG bytes, decoded by Skia.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.jetbrains.skia.Image

fun Bitmap.asImageBitmap(): ImageBitmap {
    // Unlike the real wrapper, this makes a copy, so later bitmap edits don't show.
    val png = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    return Image.makeFromEncoded(png).toComposeImageBitmap()
}
