package app.assist

import android.content.Context
import app.task.TaskDispatcher

/** After an overlay button: a few seconds later makes sure the local servers listen (TaskDispatcher kind 2). */
object BackendWatchdog {
    @JvmStatic fun ping(ctx: Context) {
        TaskDispatcher(this, 2, ctx.applicationContext).run()
    }
}
