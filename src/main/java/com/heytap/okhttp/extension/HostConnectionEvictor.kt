/*
 * Registers itself with HostListenerRegistry as soon as it is built. Whenever hosts or their IPs
 * are reported, it evicts those hosts' pooled connections from the client. The reported IPs
 * themselves are not used.
 */
package com.heytap.okhttp.extension

import com.heytap.nearx.okhttp3.OkHttpClient
import contract.HostsListener
import app.httpdns.HostListenerRegistry

class HostConnectionEvictor(private val client: OkHttpClient) : HostsListener {
    init {
        HostListenerRegistry.addListener(this)
    }
    override fun notifyHostIps(host: String, ips: List<String>) {
        client.connectionPool().evictByHost(host)
    }

    override fun notifyHosts(hosts: List<String>) {
        hosts.forEach {
            client.connectionPool().evictByHost(it)
        }
    }
}
