/*
 * Tells whether a command code is the reset DN list command.
 */
package gslb.command

internal object CommandChecker {
    fun isResetDnListCommand(command: Int): Boolean {
        return command == 5
    }
}
