package com.heytap.nearx.cloudconfig.bean

/** Build facts of the app that the cloud config is created for. */
data class BuildInfo(val channelId: String, val builderNum: String, val cloudRegion: String)
