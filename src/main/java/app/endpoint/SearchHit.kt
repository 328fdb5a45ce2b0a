package app.endpoint

/** 按名字匹配到的已装应用：得分、包名和名称。 */
class SearchHit(@JvmField val score: Int, val packageName: String, val label: String)
