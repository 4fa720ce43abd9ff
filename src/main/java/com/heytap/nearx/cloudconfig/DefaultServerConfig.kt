package com.heytap.nearx.cloudconfig

/**
 * The default server settings of the cloud config. No download protocol is part of this library:
 * configs are read from the product's config directory (see datasource.DirConfig).
 */
class DefaultServerConfig
