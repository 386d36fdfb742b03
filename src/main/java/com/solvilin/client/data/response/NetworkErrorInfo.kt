package com.solvilin.client.data.response

/** [type] is the ordinal of a [NetworkErrorType]. */
data class NetworkErrorInfo(val type: Int, val message: String)
