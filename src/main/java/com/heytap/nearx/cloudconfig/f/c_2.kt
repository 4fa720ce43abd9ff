package com.heytap.nearx.cloudconfig.f

import com.heytap.nearx.cloudconfig.observable.Observable

/** Short name of the config Observable: `a(scheduler)` is observeOn, `b(onNext)` is subscribe. */
typealias c_2<T> = Observable<T>
