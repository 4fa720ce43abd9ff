package com.heytap.nearx.cloudconfig.param

import com.heytap.nearx.cloudconfig.bean.QueryParams

/** Applies one argument of a service-method call to the query. */
abstract class ParamHandler<T> {
    /**
     * value is null when the call passed null, so implementations must handle it.
     */
    abstract fun applyCountryCode(params: QueryParams, value: T?)
}
