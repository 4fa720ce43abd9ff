/*
 * Hands out one HostConfigManager per productId, keeping it only through a weak reference. A
 * manager is reused while something else still holds it, and rebuilt once it has been garbage
 * collected.
 */
package hostconfig

import com.heytap.nearx.cloudconfig.CloudConfigCtrl
import com.heytap.nearx.taphttp.core.HeyCenter
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * 宿主配置管理仓库
 */
object HostConfigRegistry {
    private val registry: Lazy<ConcurrentHashMap<String, WeakReference<HostConfigManager>>> =
        lazy { ConcurrentHashMap<String, WeakReference<HostConfigManager>>() }

    private fun getCache() = registry.value

    fun getOrCreateManager(
        productId: String,
        heyCenter: HeyCenter,
        cloudConfigCtrl: CloudConfigCtrl
    ): HostConfigManager {
        // A blank productId is rejected rather than cached.
        if (productId.isBlank()) {
            throw IllegalArgumentException("productId can not be blank!")
        }
        val managerInCache = getCache()[productId]
        // The reference may have been cleared, so null here means either never created or already
        // collected.
        val existedManager = managerInCache?.get()
        if (existedManager != null) {
            // A reused manager keeps its original heyCenter and cloudConfigCtrl; the ones passed
            // in are ignored.
            return existedManager
        }
        val newManager = HostConfigManager(heyCenter, cloudConfigCtrl)
        getCache()[productId] = WeakReference(newManager)
        return newManager
    }
}
