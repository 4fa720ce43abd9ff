package com.heytap.nearx.cloudconfig

/** Server environment of the cloud config: test or release. */
enum class Env {
    /**
     * Passed to CloudConfigCtrl.Builder.env.
     */
    TEST,
    RELEASE
}
