/*
 * Exchanges GSLB commands through HTTP headers and records in shared preferences which command
 * versions have been applied. getCommandHeaders reports the stored host and global versions, plus
 * a LOCAL-DNS flag, for outgoing requests. onHeaderReceived takes a semicolon-separated command
 * header and runs it on the executor, with at most one batch per host at a time. handleCommands
 * parses and sorts the entries by version, groups them in a CommandBatch, then runs the global
 * commands before the host commands.
 */
package gslb.command

import android.content.SharedPreferences
import android.net.Uri
import app.httpdns.HttpDnsApi
import dns.DnsType
import util.TimeUtils
import util.nullToEmpty
import util.orZero
import java.util.concurrent.ConcurrentHashMap

internal class GslbCommandHandler(private val httpDnsCore: HttpDnsApi) {

    companion object {
        private const val KEY_GLOBAL_VERSION = "gslb_cmd_ver_global"
        private const val KEY_GLOBAL_EXEC_TIME = "gslb_cmd_ver_global_exec_time"
        private const val KEY_HOST_VERSION_PREFIX = "gslb_cmd_ver_host_"

        /**
         * Expose the key and key prefix the versions are stored under.
         */
        fun getGlobalKey() = KEY_GLOBAL_VERSION

        fun getHostKeyPrefix() = KEY_HOST_VERSION_PREFIX

        /**
         * Labels used only in log lines; an unknown code prints as its number.
         */
        private fun commandName(command: Int) = when (command) {
            1 -> "CMD_RESET_DN_UNIT_SET_1"
            2 -> "CMD_FORCE_LOCAL_DNS_2"
            3 -> "CMD_RESET_IP_LIST_3"
            4 -> "CMD_DIRECT_DN_UNIT_SET_4"
            5 -> "CMD_RESET_DN_LIST_5"
            6 -> "CMD_RESUME_HTTP_DNS_6"
            else -> "$command"
        }
    }

    private val deviceResource = httpDnsCore.getDnsEnv()

    private val logger = deviceResource.logger

    private val preferences = deviceResource.preferences

    private val executor = deviceResource.executor

    private val lock = Any()

    /**
     * Maps a host to the header value whose batch is running; while an entry exists, new batches
     * for that host are skipped.
     */
    private val runningCommands = ConcurrentHashMap<String, String>()

    fun getGlobalVersion(): Long {
        return preferences.getLong(KEY_GLOBAL_VERSION, 0)
    }

    fun getHostVersion(host: String): Long {
        return preferences.getLong(KEY_HOST_VERSION_PREFIX + host, 0)
    }

    /**
     * A host version of 3 and a global version of 7 give TAP-GSLB "3,7"; missing keys read as 0,
     * so a fresh install sends "0,0".
     */
    fun getCommandHeaders(host: String): MutableMap<String, String> {
        val headers = mutableMapOf<String, String>()
        headers["TAP-GSLB"] = ""
        headers["TAP-GSLB"] = "${getHostVersion(host)},${getGlobalVersion()}"
        if (preferences.getBoolean("gslb_force_local_dns_$host", false)){
            headers["LOCAL-DNS"] = "1"
        }
        return headers
    }

    fun onHeaderReceived(url: Uri, headerValue: String) {
        val host = url.host ?: ""
        val commands = headerValue.split(";")

        if (commands.isEmpty() || host.isEmpty()) {
            logger.debug( "Glsb Command Handler","gslb headerValue or host is null or empty ")
            return
        }

        // This check on the calling thread avoids queueing a task while a batch for the host is
        // already running; the putIfAbsent below covers the race.
        if (runningCommands.containsKey(host)) {
            logger.debug("Glsb Command Handler","$host gslb cmd:${runningCommands[host]} is running")
            return
        }

        executor.execute {
            // Only the thread whose putIfAbsent found no entry runs the batch; it removes the
            // marker afterwards, even when handleCommands throws.
            if (runningCommands.putIfAbsent(host, headerValue).isNullOrEmpty()) {
                try {
                    handleCommands(url, commands)
                } finally {
                    runningCommands.remove(host)
                }
            }
        }
    }

    private fun handleCommands(uri: Uri, commands: List<String>) {
        // Non-null because onHeaderReceived returns early on a missing or empty host.
        val sourceHost = uri.host!!
        val forceLocalDns = preferences.getBoolean("gslb_force_local_dns_$sourceHost", false)
        logger.debug("Glsb Command Handler","origin commands is $commands")
        logger.debug("Glsb Command Handler","forceLocalDns status: $forceLocalDns, hostVersion:${getHostVersion(sourceHost)}, global version:${getGlobalVersion()}")
        val initialBatch = CommandBatch(
            hostVersion = getHostVersion(sourceHost),
            globalVersion = getGlobalVersion(),
            host = sourceHost,
            filterSpecial = !forceLocalDns
        )
        // Each entry reads "cmd,version[,args...]", e.g. "4,12,a,b,c" gives cmd 4, version 12,
        // args [a, b, c]. Shorter entries and entries with a non-numeric cmd or version are skipped.
        commands.map { entry ->
            val fields = entry.split(",".toRegex()).dropLastWhile { it.isEmpty() }
            // Trailing empty fields are dropped, so "1,7," gives cmd 1, version 7 and an empty
            // args list.
            if (fields.size >= 2 && fields[0].toIntOrNull() != null && fields[1].toLongOrNull() != null) {
                CommandInfo(fields[0].toInt(), fields[1].toLong(), fields.toMutableList().also {
                    it.removeAt(0)
                    it.removeAt(0)
                })
            } else null
        }.filterNotNull()
            .sortedWith(CommandComparator())
            .fold(initialBatch) { batch: CommandBatch, info: CommandInfo ->
                batch.add(info)
                // The fold returns the same batch each time, so all entries go into one
                // CommandBatch in ascending version order; the sort is stable, so equal versions
                // keep their header order.
                batch
            }.let {
                logger.debug("Glsb Command Handler","available global commands is ${it.globalCommands()}")
                it.globalCommands().forEach { cmd -> executeGlobalCommand(sourceHost, cmd) }
                logger.debug("Glsb Command Handler","available host commands is ${it.hostCommands()}")
                it.hostCommands().forEach { cmd -> executeHostCommand(sourceHost, cmd) }
            }
    }

    private fun executeGlobalCommand(host: String, command: CommandInfo) {
        logger.debug("Glsb Command Handler","execute Global Command:${commandName(command.cmd)} info:$command")
        // The lock keeps global commands from concurrent host batches from running together. The
        // global version is saved only when the forced re-init returns true, so after a failure
        // the old version is still sent.
        synchronized(lock) {
            // 5: reset DN list
            if (command.cmd == 5 && httpDnsCore.ensureInit(force = true, blocking = true)) {
                preferences.saveGlobalVersion(command.version)
            }
        }
    }

    private fun executeHostCommand(host: String, command: CommandInfo) {
        // Commands for a host the core does not cache are skipped, leaving its version unchanged.
        if (!httpDnsCore.isHostCached(host)) {
            logger.debug("Glsb Command Handler","ignore host cmd by not in the white list")
            return
        }
        logger.debug("Glsb Command Handler","will execute host cmd:${commandName(command.cmd)} info:$command")
        // Codes 1, 3 and 4 save the version only when the core call returns true. Codes 2 and 6
        // flip the local DNS flag and always save. Any other code does nothing.
        when (command.cmd) {
            // reset DN unit set
            1 -> {
                if (httpDnsCore.refreshHost(host, true)) {
                    preferences.saveHostVersion(host, command.version)
                }
            }
            // reset IP list
            3 -> {
                if (httpDnsCore.updateHost(host, true)) {
                    preferences.saveHostVersion(host, command.version)
                }
            }
            // direct DN unit set, valid for one hour
            4 -> {
                // Requires at least three args but passes only the first: args [a, b, c] passes a.
                if (command.args?.size.orZero() >= 3 && httpDnsCore.updateDnUnitSet(
                        host,
                        command.args!![0].nullToEmpty(),
                        TimeUtils.now() + 3600000L,
                        DnsType.TYPE_HTTP.value.toString(),
                        true
                    )
                ) {
                    preferences.saveHostVersion(host, command.version)
                }
            }
            // force local DNS
            2 -> {
                preferences.edit().putBoolean("gslb_force_local_dns_$host", true).apply()
                preferences.saveHostVersion(host, command.version)
            }
            // resume HTTP DNS
            6 -> {
                preferences.edit().putBoolean("gslb_force_local_dns_$host", false).apply()
                preferences.saveHostVersion(host, command.version)
            }
        }
    }

    /**
     * apply() writes in the background, but getLong sees the new value at once, so the next
     * headers already carry it.
     */
    fun SharedPreferences.saveHostVersion(host: String, version: Long) =
        edit().putLong(KEY_HOST_VERSION_PREFIX + host, version).apply()

    fun SharedPreferences.saveGlobalVersion(globalVersion: Long) =
        edit().putLong(KEY_GLOBAL_VERSION, globalVersion).apply()

    /**
     * Orders CommandInfo entries by version, lowest first.
     */
    class CommandComparator<T> : Comparator<T?> {
        override fun compare(o1: T?, o2: T?): Int {
            return (o1 as CommandInfo).version.compareTo((o2 as CommandInfo).version)
        }
    }
}
