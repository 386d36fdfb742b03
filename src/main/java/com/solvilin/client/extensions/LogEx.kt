/*
 * Thin wrapper that passes debug messages straight to android.util.Log.d.
 */
package com.solvilin.client.extensions

import android.util.Log

object LogEx {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
