/*
 * Keeps one JSON object per game id in records.json, reading, updating and rewriting the whole
 * file on each call.
 */
package app.endpoint

import android.content.Context
import java.io.File
import org.json.JSONObject

/** 把游戏的元数据记为安装记录：files/launcher/records.json，按游戏编号。 */
@Synchronized
fun saveRecord(ctx: Context, id: String, meta: JSONObject) {
    val file = File(ctx.filesDir, "launcher/records.json")
    // A missing or unparsable file starts an empty record set.
    val records = try { JSONObject(file.readText(Charsets.UTF_8)) } catch (_: Exception) { JSONObject() }
    records.put(id, meta)
    file.parentFile?.mkdirs()
    file.writeText(records.toString(), Charsets.UTF_8)
}
