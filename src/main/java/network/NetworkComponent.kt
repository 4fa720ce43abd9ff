package network

/**
 * Gives the type of the current network (e.g. "wifi", "cellular").
 */
interface NetworkComponent {
    /**
     * Nullable: callers must allow for no network type being known.
     */
    fun getNetworkType(): String?
}
