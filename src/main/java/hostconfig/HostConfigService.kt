package hostconfig

import com.heytap.ipswitcher.config.HostEntity
import com.heytap.nearx.cloudconfig.f.c_2

/**
 * Implemented by cloudConfigCtrl.b in HostConfigManager.
 */
interface HostConfigService {
    /**
     * 获取云控中ip评分策略配置的域名列表
     */
    fun getHostList(): c_2<List<HostEntity>>
}
