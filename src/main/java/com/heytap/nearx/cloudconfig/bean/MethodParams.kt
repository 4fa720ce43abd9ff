package com.heytap.nearx.cloudconfig.bean

import com.heytap.nearx.cloudconfig.param.ParamHandler

/** A parsed service method: its config code and one handler (or null) per parameter. */
class MethodParams(val name: String, val paramHandlers: Array<ParamHandler<Any>?>?)
