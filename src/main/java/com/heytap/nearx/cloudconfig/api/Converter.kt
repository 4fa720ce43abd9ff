package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import java.lang.reflect.Type

/** Converts a value read from a config into the type a service method asks for. */
interface Converter<F, T> {
    /**
     * Null means no conversion; the controller then keeps the original value.
     */
    fun convert(value: F): T?

    abstract class Factory {
        /** Null when this factory does not convert inType to outType. */
        open fun <In : Any, Out : Any> create(cloudConfig: CloudConfig, inType: Type, outType: Type): Converter<In, Out>? = null
    }

    /** The last factory: converts nothing. */
    abstract class Default : Factory()
}
