package com.heytap.nearx.cloudconfig.f

import com.heytap.nearx.cloudconfig.observable.Schedulers

/** Short name of the schedulers: `g_2.a.a()` is the IO scheduler. */
typealias g_2 = Schedulers
