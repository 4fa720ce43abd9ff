/*
 * Holds one parsed command entry: code, version and trailing arguments.
 */
package gslb.command

data class CommandInfo(val cmd: Int, val version: Long, val args: List<String>?)
