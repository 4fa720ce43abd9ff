package com.heytap.nearx.cloudconfig

/** The controller as the dynamicarea classes see it. */
typealias CloudConfig = CloudConfigCtrl
