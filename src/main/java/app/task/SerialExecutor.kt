package app.task

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs queued commands one after another on [executor]; each is wrapped in TaskDispatcher kind 0. */
class SerialExecutor(val executor: Executor) : Executor {
    val tasks = ArrayDeque<Runnable>()
    var active: Runnable? = null

    @Synchronized override fun execute(command: Runnable) {
        tasks.offer(TaskDispatcher(this, 0, command))
        if (active == null) scheduleNext()
    }

    @Synchronized fun scheduleNext() {
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
