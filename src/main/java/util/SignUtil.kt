package util

import java.security.MessageDigest

/**
 * "%02x" prints bytes unsigned: byte -1 becomes "ff", byte 10 "0a".
 */
object SignUtil {
    /** Lower-case hex MD5 of the UTF-8 bytes. */
    fun sign(content: String): String =
        MessageDigest.getInstance("MD5").digest(content.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
