package gslb.command

/**
 * Collects the commands of one TAP-GSLB header that are newer than the saved versions: the reset
 * DN list command (5) against the global version, the others against the host version. With
 * filterSpecial (the host is not forced to local DNS) the resume command (6) has nothing to
 * resume and is dropped.
 */
internal class CommandBatch(
    private val hostVersion: Long,
    private val globalVersion: Long,
    private val host: String,
    private val filterSpecial: Boolean
) {
    private val global = mutableListOf<CommandInfo>()
    private val hostList = mutableListOf<CommandInfo>()

    fun add(info: CommandInfo) {
        // Example: with globalVersion 3, a reset command of version 3 is dropped and one of
        // version 4 is kept. A command whose version equals the saved one is never run again.
        if (CommandChecker.isResetDnListCommand(info.cmd)) {
            if (info.version > globalVersion) global.add(info)
        } else if (info.version > hostVersion && !(filterSpecial && info.cmd == 6)) {
            hostList.add(info)
        }
    }

    fun globalCommands(): List<CommandInfo> = global

    fun hostCommands(): List<CommandInfo> = hostList

    override fun toString(): String = "CommandBatch(host=$host, global=$global, host=$hostList)"
}
