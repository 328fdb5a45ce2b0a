/*
 * Serves files under the app's files directory, read-only, through content URIs that another app
 * such as the package installer can open. uriFor turns a file into a URI holding its path relative
 * to files/, and openFile maps that path back under files/ and opens it. Query, insert, delete and
 * update do nothing.
 */
package app.endpoint

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * 只读提供 files/ 下的安装包给系统安装器：content://<包名>.apk/<files 下的相对路径>。
 * 清单：<provider android:name="app.endpoint.ApkFileProvider" android:authorities="com.freegm.apk"
 *   android:exported="false" android:grantUriPermissions="true" />
 */
class ApkFileProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Root and target are both canonicalized before the prefix check, so a path like
        // /../shared_prefs/x resolves outside files/ and throws FileNotFoundException, as do
        // directories and missing files.
        val root = context!!.filesDir.canonicalFile
        val file = File(root, uri.path ?: "").canonicalFile
        if (!file.path.startsWith(root.path + File.separator) || !file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "application/vnd.android.package-archive"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        @JvmStatic
        fun uriFor(ctx: Context, file: File): Uri = Uri.Builder().scheme("content")
            .authority(ctx.packageName + ".apk")
            .path(file.canonicalFile.relativeTo(ctx.filesDir.canonicalFile).path)
            .build()
    }
}
