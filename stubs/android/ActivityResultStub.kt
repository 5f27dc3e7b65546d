// Stand-in for androidx.activity.result.contract.ActivityResultContract / ActivityResultContracts.TakePicture
// (androidx.activity, Android-only). The camera is a device, so TakePicture is a plain one: it writes a solid-colour
// 1600x1200 JPEG into the given content URI through the app's ContentResolver and reports true.
package androidx.activity.result.contract

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri

abstract class ActivityResultContract<I, O> {
    /** Stand-in only: what the launched activity does with [input]; its answer is the result. */
    abstract fun perform(context: Context, input: I): O
}

class ActivityResultContracts private constructor() {
    class TakePicture : ActivityResultContract<Uri, Boolean>() {
        override fun perform(context: Context, input: Uri): Boolean {
            // Unlike the real contract, the shot size is a one-shot switch, and every call resets
            // it to 1600x1200.
            val size = nextShot ?: return false.also { nextShot = PHOTO }
            nextShot = PHOTO
            val bmp = Bitmap.createBitmap(size.first, size.second, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(90, 140, 120)) }
            context.contentResolver.openOutputStream(input)!!.use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            return true
        }

        companion object {
            private val PHOTO = 1600 to 1200
            /** Test switch for the next shot only: its size, or null for a cancelled shot (nothing written). */
            var nextShot: Pair<Int, Int>? = PHOTO
        }
    }
}
