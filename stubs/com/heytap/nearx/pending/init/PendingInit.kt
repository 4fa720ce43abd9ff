// Stand-in for the deferred-initialization runtime (com.heytap.nearx.pending.init): tasks posted
// before a center exists run once one has been built.
package com.heytap.nearx.pending.init

import java.util.concurrent.ConcurrentLinkedQueue

object PendingInit {
    private val tasks = ConcurrentLinkedQueue<Runnable>()

    fun post(task: Runnable) { tasks += task }
    fun isPending() = tasks.isNotEmpty()
    fun run() { while (true) (tasks.poll() ?: return).run() }
}
