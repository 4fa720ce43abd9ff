/*
 * Three-valued result; RequestAttachInfo starts every result at NONE.
 */
package dns

enum class TriState(private val value: Int) {
    NONE(-1), TRUE(1), FALSE(0)
}
