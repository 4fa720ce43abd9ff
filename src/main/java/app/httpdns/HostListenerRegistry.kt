/*
 * Fans host notifications out to registered listeners held by weak references, so registering does
 * not keep a listener alive.
 */
package app.httpdns

import api.HostListener
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

object HostListenerRegistry : HostListener {
    /**
     * Copy-on-write lets listeners be added while a notification loop runs. Entries whose listener
     * was collected are skipped and never removed.
     */
    private val listeners = CopyOnWriteArrayList<WeakReference<HostListener>>()

    override fun notifyHostIps(host: String, ips: List<String>) {
        for (weakRef in listeners) {
            val listener = weakRef.get()
            listener?.notifyHostIps(host, ips)
        }
    }

    override fun notifyHosts(hosts: List<String>) {
        for (weakRef in listeners) {
            val listener = weakRef.get()
            listener?.notifyHosts(hosts)
        }
    }

    fun addListener(listener: HostListener) {
        listeners.add(WeakReference(listener))
    }
}
