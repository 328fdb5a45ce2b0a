package app.assist

import app.task.TaskDispatcher

/** Posted once the ball is attached (kind 4): shows the tooltip beside it, which hides itself. */
class OverlayTask(val kind: Int) : Runnable {
    override fun run() {
        val ball = FloatingBall.current ?: return
        TaskDispatcher(ball, 4, "点击悬浮球打开辅助面板").run()
    }
}
