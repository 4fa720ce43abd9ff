package com.heytap.nearx.cloudconfig

/**
 * The controller as the extension sees it: `a()` product id and config version, `a(Int)` a version
 * a response announces, `b(service)` a service proxy, `d()` re-reads the configs.
 */
typealias b_2 = CloudConfigCtrl

/** The controller as the dynamicarea classes see it. */
typealias CloudConfig = CloudConfigCtrl
