/*
 * Launches the category list Activity under Robolectric and waits for its view model's result.
 */
package com.solvilin.client

import android.content.Intent
import android.os.Looper
import com.solvilin.client.ui.CMSCategoryListActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Starts the launcher Activity with [intent], and runs the main looper until the view model answers. */
fun launchCategoryList(intent: Intent): CMSCategoryListActivity {
    val activity = Robolectric.buildActivity(CMSCategoryListActivity::class.java, intent).setup().get()
    val viewModel = activity.viewModel
    // At most 800 sleeps of 25 ms, about 20 seconds. The main looper is idled each round, so work
    // posted to the main thread runs before each check.
    for (i in 0 until 800) {
        shadowOf(Looper.getMainLooper()).idle()
        if (viewModel.onDataSourceLiveData.value != null || viewModel.onMessageError.value != null) break
        Thread.sleep(25)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return activity
}
