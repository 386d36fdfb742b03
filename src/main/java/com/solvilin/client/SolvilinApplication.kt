/*
 * Application subclass that hands itself to MethodHelper as the app context at startup.
 */
package com.solvilin.client

import android.app.Application
import com.solvilin.client.helpers.MethodHelper

class SolvilinApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        MethodHelper.appContext = this
    }
}
