/*
 * Returns the text of a file named freegm-installed.json in the public Downloads collection, or ""
 * when it cannot be found. Before Android 10 it reads the file by path; from Android 10 on it
 * looks the file up in MediaStore by display name and reads it as UTF-8.
 */
package app.assist

import android.content.ContentUris
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/** Reads the public Downloads copy FreeGM/freegm-installed.json that InstalledApps.saveToLocalFile writes ("" when none). */
class InstalledJsonLoader(val context: Context, val kind: Int) : () -> String {
    override fun invoke(): String {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val f = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "FreeGM/freegm-installed.json")
            return if (f.isFile) f.readText() else ""
        }
        val uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val resolver = context.contentResolver
        resolver.query(uri, arrayOf("_id"), "_display_name = ?", arrayOf("freegm-installed.json"), null)?.use { c ->
            if (c.moveToLast()) {
                return resolver.openInputStream(ContentUris.withAppendedId(uri, c.getLong(0)))
                    ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            }
        }
        return ""
    }
}
