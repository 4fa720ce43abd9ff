/*
 * Holds the callbacks that tell the DNS server client where to send requests, and turns a server
 * host entry into a base URL. A factory, or the Builder directly, fills a HostCallConfig with up
 * to four callbacks. The selector only reads them and invokes one on every call to pickHost,
 * serverHostList or retryIpList, so each call asks its callback again. An unset callback falls
 * back to an empty list, or to whatever orEmptyValue gives for null. resolveHostAddress uses none
 * of the callbacks, only the HostParser service it looks up.
 */
package app.dns

import com.heytap.httpdns.serverHost.ServerHostInfo
import com.heytap.nearx.taphttp.core.HeyCenter
import config.AppEnvironment
import services.HostParser
import util.UrlUtils
import util.orEmptyValue
import util.orZeroValue
import java.util.ArrayList

class HostSelector private constructor(
        // 环境变量
        val env: AppEnvironment,

        // 对外的配置信息
        private val config: HostCallConfig
) {

    companion object {

        /**
         * The host list comes from the given manager, and is empty when the manager is null. The
         * backup and last host both use the environment's regular host, and no retry IP callback
         * is set.
         */
        fun createWithHostProvider(env: AppEnvironment, hostContainer: DnsServerHostManager?): HostSelector {
            return with(Builder(env)) {
                hostList {
                    hostContainer?.getServerHosts(it) ?: emptyList()
                }
                backupHost {
                    ServerHostDefaults.hostFor(env)
                }
                lastHost {
                    ServerHostDefaults.hostFor(env)
                }
                build()
            }
        }
        /**
         * The host list is always empty, so fetches go straight to the domain and the retry IPs.
         * Debug environments get the default host and others the environment's backup host.
         */
        fun createDefault(env: AppEnvironment): HostSelector {
            return with(Builder(env)) {
                hostList {
                    emptyList()
                }
                backupHost {
                    ServerHostDefaults.backupHostFor(env)
                }
                lastHost {
                    ServerHostDefaults.defaultHost()
                }
                retryIpList {
                    ServerHostDefaults.retryIpsFor(env)
                }
                build()
            }
        }
    }

    // 当前环境对应的Host
    private val hostNameLazy: String by lazy {
        // Computed once on first use, then reused as the key passed to the host-list callback.
        ServerHostDefaults.hostFor(env)
    }

    /**
     * 获取ServerHostName
     */
    fun pickHost(): String {
        // Debug environments use the last-host callback and others the backup-host callback; an
        // unset callback gives null, which goes through orEmptyValue.
        return if (env.isDebug()) {
            config.lastHost()?.invoke()
        } else {
            config.backupHost()?.invoke()
        }.orEmptyValue()
    }

    /**
     * 解析完整的服务器地址
     */
    fun resolveHostAddress(serverHost: ServerHostInfo?): Pair<String, String>? {
        // A null entry, or a null or empty host, returns null, and fetchWithFallback then skips
        // that entry without sending a request.
        return if ((serverHost?.host?.length).orZeroValue() != 0) {
            if (UrlUtils.isIpAddress(serverHost!!.host)) {
                // 从presetHost解析端口和Host
                val hostParser = HeyCenter.getService(
                    HostParser::class.java
                )
                // For an IP host, the port and real host name come from presetHost; a parsed port
                // of zero or less is ignored.
                val parsedHost = hostParser?.parse(serverHost.presetHost)
                if (parsedHost != null && parsedHost.port() > 0) {
                    // This writes into the caller's ServerHostInfo, so the chosen port stays on
                    // that object after the call.
                    serverHost.port = parsedHost.port()
                }

                if (serverHost.port == 0) {
                    if ("https" == serverHost.scheme) {
                        serverHost.port = 443
                    } else {
                        serverHost.port = 80
                    }
                }
                Pair(
                    "${serverHost.scheme}://${serverHost.host}:${serverHost.port}",
                    parsedHost?.host().orEmptyValue()
                )
            } else {
                // A non-IP host is returned as scheme and host only, with its port left out and an
                // empty second value.
                Pair(
                    "${serverHost.scheme}://${serverHost.host}", ""
                )
            }
        } else {
            null
        }
    }

    /**
     * 根据环境参数获取相应的ServerHost
     */
    fun serverHostList(): List<ServerHostInfo> {
        // Passes the cached environment host as the key; a missing callback yields a new empty
        // list.
        return config.hostList()?.invoke(environmentKey())
                ?: ArrayList()
    }

    /**
     * 获取重试IP列表
     */
    fun retryIpList(): List<String?> {
        // Selectors made by createWithHostProvider never set this callback, so for them this is
        // always empty.
        return config.retryIpList()?.invoke() ?: ArrayList()
    }

    /**
     * 获取当前的环境参数
     */
    private fun environmentKey(): String {
        return hostNameLazy
    }

    /**
     * Each setter stores one callback and returns the builder, so calls chain in any order, and a
     * callback that is never set stays null.
     */
    class Builder(private val env: AppEnvironment) {
        private val config = HostCallConfig()

        /**
         * 配置最近可用ServerHost内部回调
         */
        fun lastHost(
                lastHostCall: () -> String
        ) = apply {
            config.setLastHost(lastHostCall)
        }

        fun hostList(
                hostListCall: (String?) -> List<ServerHostInfo>
        ) = apply {
            config.setHostList(hostListCall)
        }
        /**
         * The selector gets this builder's own config object, so setters called after build still
         * change the built selector.
         */
        fun build() = HostSelector(env, config)

        fun backupHost(
                backupHostCall: () -> String
        ) = apply {
            config.setBackupHost(backupHostCall)
        }

        fun retryIpList(retryIpListCall: () -> List<String?>) = apply {
            config.setRetryIpList(retryIpListCall)
        }
    }

    /**
     * ServerHost相关的回调
     */
    class HostCallConfig {

        /**
         * ServerHost获取内部回调
         */
        private var lastHostCall: (() -> String)? = null

        /**
         * BackupHost内部回调
         */

        private var backupHostCall: (() -> String)? = null

        /**
         * HostList的内部回调
         */
        private var hostListCall: ((String?) -> List<ServerHostInfo>)? = null
        private var retryIpListCall: (() -> List<String?>)? = null

        fun lastHost() = lastHostCall

        fun setLastHost(
                call: (() -> String)?
        ) {
            lastHostCall = call
        }

        fun setHostList(call: ((String?) -> List<ServerHostInfo>)?) {
            hostListCall = call
        }

        fun backupHost() = backupHostCall

        fun setBackupHost(call: (() -> String)?) {
            backupHostCall = call
        }

        fun hostList() = hostListCall
        fun setRetryIpList(call: (() -> List<String?>)?) {
            retryIpListCall = call
        }

        fun retryIpList() = retryIpListCall
    }

}
