/*
 * Builds status-200 JSON replies: the ok flag (and msg) go in first, then each extra pair in
 * order.
 */
package app.endpoint

import org.json.JSONObject

/** JSON 回复：{"ok":true, ...} */
fun okReply(vararg pairs: Pair<String, Any?>): Reply = jsonReply(JSONObject().put("ok", true), pairs)

/** JSON 回复：{"ok":false, "msg":msg, ...} */
fun errorReply(msg: String, vararg pairs: Pair<String, Any?>): Reply =
    jsonReply(JSONObject().put("ok", false).put("msg", msg), pairs)

private fun jsonReply(body: JSONObject, pairs: Array<out Pair<String, Any?>>): Reply {
    // A null value is stored as JSON null, since put with null would remove the key instead.
    for ((key, value) in pairs) body.put(key, value ?: JSONObject.NULL)
    return Reply(200, body.toString(), "application/json; charset=utf-8")
}
