package hostconfig

import com.heytap.ipswitcher.config.HostEntity
import com.heytap.nearx.cloudconfig.observable.Observable

/**
 * Implemented by cloudConfigCtrl.create in HostConfigManager.
 */
interface HostConfigService {
    /**
     * 获取云控中ip评分策略配置的域名列表
     */
    fun getHostList(): Observable<List<HostEntity>>
}
