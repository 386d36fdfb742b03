/*
 * Runs one launch of the category list Activity against a ContentfulStub and prints the screen
 * text. The space file, category, skip value and comma-separated lists all come from system
 * properties.
 */
package com.solvilin.client

import android.content.Intent
import android.view.View
import com.solvilin.client.ui.CMSCategoryListActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ContentfulStub
import java.io.File

/**
 * The README's start command, outside the normal test run: serves a space file from the Contentful
 * stand-in and prints what the launcher Activity shows for the inputs given as system properties.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val stub = ContentfulStub(File(System.getProperty("space", "stubs/space.json")))
        System.setProperty("contentful.endpoint", stub.endpoint)
        // A missing property gives null, so the extra is left out and the Activity's default
        // applies. Empty items are dropped, so "a,,b" gives [a, b], and an empty property still
        // puts an empty list.
        fun list(name: String) = System.getProperty(name)?.split(",")?.filter { it.isNotEmpty() }?.let { ArrayList(it) }
        val intent = Intent()
            .putExtra(CMSCategoryListActivity.EXTRA_CATEGORY_ID, System.getProperty("category"))
            .putExtra(CMSCategoryListActivity.EXTRA_SKIP, System.getProperty("skipValue", "0").toInt())
        list("contentTypes")?.let { intent.putStringArrayListExtra(CMSCategoryListActivity.EXTRA_CONTENT_TYPES, it) }
        list("tags")?.let { intent.putStringArrayListExtra(CMSCategoryListActivity.EXTRA_TAGS, it) }
        list("packages")?.let { intent.putStringArrayListExtra(CMSCategoryListActivity.EXTRA_ACTIVE_PACKAGE_NAMES, it) }
        val activity = launchCategoryList(intent)
        val loading = if (activity.progress.visibility == View.VISIBLE) " (loading)" else ""
        println("----- screen$loading -----\n" + activity.text.text + "\n------------------")
        stub.stop()
    }
}
