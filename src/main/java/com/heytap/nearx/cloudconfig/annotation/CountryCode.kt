package com.heytap.nearx.cloudconfig.annotation

/** Marks the country-code parameter of a service method; fieldName is the entity field it matches. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER)
annotation class CountryCode(val fieldName: String = "")
