/*
 * Locates the APK files in a game folder, first unpacking any inside .zip or .xapk archives, and
 * opens the system installer on one through ApkFileProvider.
 */
package app.endpoint

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.webui.IsFileFilter
import java.io.File
import java.util.zip.ZipFile

/** 找出游戏目录里的 APK，并交给系统安装器。 */
object Installer {

    /** 目录下的 APK 文件（按路径排序）；.zip / .xapk 里的 .apk 先解压到压缩包旁边。 */
    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    fun findApkFiles(dir: File): List<File> {
        val isFile = IsFileFilter.INSTANCE as (File) -> Boolean
        val archives = dir.walkTopDown().filter(isFile)
            .filter { it.name.endsWith(".zip", true) || it.name.endsWith(".xapk", true) }.toList()
        for (archive in archives) {
            ZipFile(archive).use { zip ->
                for (entry in zip.entries()) {
                    // Entry names are cut to their last segment, backslashes counting as
                    // separators, so "splits/base.apk" lands beside the archive as base.apk and a
                    // later entry with the same name overwrites it.
                    val name = entry.name.replace('\\', '/').substringAfterLast('/')
                    if (entry.isDirectory || !name.endsWith(".apk", true)) continue
                    val out = File(archive.parentFile, name)
                    zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                }
            }
        }
        // This second walk also sees the extracted files, and sorting by path gives a stable
        // order.
        return dir.walkTopDown().filter(isFile).filter { it.name.endsWith(".apk", true) }
            .sortedBy { it.path }.toList()
    }

    /** 打开系统安装器。API 24 起不能传 file://，经 ApkFileProvider 以 content:// 提供文件。 */
    @JvmStatic
    fun installApk(ctx: Context, file: File) {
        val uri = ApkFileProvider.uriFor(ctx, file)
        // The read grant lets the installer open the content URI; NEW_TASK allows starting from a
        // non-Activity context.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
