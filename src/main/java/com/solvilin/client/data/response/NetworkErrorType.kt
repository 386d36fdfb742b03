/*
 * Kinds of load error. NetworkErrorInfo carries only the ordinal, so reordering these changes the
 * codes.
 */
package com.solvilin.client.data.response

enum class NetworkErrorType {
    NoInternetLayout,
    NoDataMessage
}
