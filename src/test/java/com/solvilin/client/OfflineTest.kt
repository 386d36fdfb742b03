/*
 * Checks the offline path: with no active network, the category list Activity shows No Internet,
 * reports a NoInternetLayout error and ends with the progress bar hidden.
 */
package com.solvilin.client

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import com.solvilin.client.data.response.NetworkErrorType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OfflineTest {

    @Test
    fun offlineShowsNoInternet() {
        val application = RuntimeEnvironment.getApplication()
        // Confirms Robolectric built the app's own Application, whose onCreate sets the
        // MethodHelper.appContext that the connectivity check reads.
        assertEquals(SolvilinApplication::class.java, application.javaClass)
        val connectivity = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes isConnectingToInternet return false.
        shadowOf(connectivity).setActiveNetworkInfo(null)

        val activity = launchCategoryList(Intent())

        assertEquals("No Internet", activity.text.text.toString())
        assertEquals(NetworkErrorType.NoInternetLayout.ordinal, activity.viewModel.onMessageError.value!!.type)
        assertEquals(false, activity.viewModel.isViewLoading.value)
        assertEquals(View.GONE, activity.progress.visibility)
    }
}
