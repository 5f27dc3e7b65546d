// Stand-in for androidx.core.content.FileProvider (androidx.core, Android-only): a ContentProvider that serves
// cacheDir/docs/NAME as content://AUTHORITY/docs/NAME (res/xml/file_paths.xml: cache-path "docs").
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(File(context!!.cacheDir, "docs"), uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))

    /**
     * The type is fixed here. AndroidX FileProvider derives it from the file extension and answers
     * query with a name-and-size cursor.
     */
    override fun getType(uri: Uri) = "image/jpeg"
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0

    companion object {
        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri =
            Uri.Builder().scheme("content").authority(authority).appendPath("docs").appendPath(file.name).build()
    }
}
