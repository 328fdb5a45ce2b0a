package app.assist

/** The overlay's side buttons, each with the short word its BallView shows. */
enum class BallAction(val label: String) {
    HTTP("检测"), RECHARGE("充值"), REFRESH("刷新"), CLOSE("关闭")
}
