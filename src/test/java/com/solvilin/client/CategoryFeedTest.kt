/*
 * Launches the category list Activity against a ContentfulStub serving stubs/space.json, for
 * category news and tag t1. It compares the shown text across package names, content types and
 * skip, and checks a failing request. Before each test, the stub's endpoint goes into the
 * contentful.endpoint system property; afterwards the property is cleared and the server stopped.
 */
package com.solvilin.client

import android.content.Intent
import android.view.View
import com.solvilin.client.data.response.NetworkErrorType
import com.solvilin.client.ui.CMSCategoryListActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ContentfulStub
import java.io.File

/** The category feed job against the Contentful stand-in serving stubs/space.json. */
@RunWith(RobolectricTestRunner::class)
class CategoryFeedTest {

    /**
     * JUnit makes a new instance per test, so each test starts its own server on a free loopback
     * port.
     */
    private val stub = ContentfulStub(File("stubs/space.json"))

    @Before
    fun pointAtStub() {
        System.setProperty("contentful.endpoint", stub.endpoint)
    }

    @After
    fun stopStub() {
        System.clearProperty("contentful.endpoint")
        stub.stop()
    }

    /**
     * The content types go in exactly as given, so an empty vararg would send an empty list and
     * not fall back to all three.
     */
    private fun show(packages: List<String>, vararg contentTypes: String, skip: Int = 0) =
        launchCategoryList(
            Intent()
                .putExtra(CMSCategoryListActivity.EXTRA_CATEGORY_ID, "news")
                .putStringArrayListExtra(CMSCategoryListActivity.EXTRA_CONTENT_TYPES, arrayListOf(*contentTypes))
                .putStringArrayListExtra(CMSCategoryListActivity.EXTRA_TAGS, arrayListOf("t1"))
                .putStringArrayListExtra(CMSCategoryListActivity.EXTRA_ACTIVE_PACKAGE_NAMES, ArrayList(packages))
                .putExtra(CMSCategoryListActivity.EXTRA_SKIP, skip)
        )

    /**
     * Articles: a01 kept by a tag in its region, a04 kept locked by previewLocked, a06 dropped by
     * the region check, a07 by no match, a11 by its category. Subcategories: s1 accepted by an active
     * package name and not locked although previewLocked, s2 by a tag, s3 by previewLocked (locked);
     * s4 (no match) and s5 (region) fail, so a09 and a10 are single feeds.
     */
    @Test
    fun feedGroupsSubcategoriesAheadOfSingleArticles() {
        val activity = show(listOf("com.solvilin.pro"), "articleType1", "articleType2", "articleType3")

        // Subcategory lines come first, each as its id, lock mark, colon and articles; single
        // articles follow, one per line.
        assertEquals(
            "s1: a02\ns2: a03, a05\ns3 (locked): a08\na01\na04 (locked)\na09\na10",
            activity.text.text.toString()
        )
        assertEquals(false, activity.viewModel.isViewLoading.value)
        assertEquals(View.GONE, activity.progress.visibility)
    }

    @Test
    fun subcategoryWithoutActivePackageFallsBackToPreviewLocked() {
        // With no active package names, s1 gets in only through previewLocked, so it now shows
        // locked.
        assertEquals("s1 (locked): a02\na01\na10", show(emptyList(), "articleType1").text.text.toString())
    }

    @Test
    fun skipPagesEachContentType() {
        // Only articleType2 is asked for, with skip 1; the expected text keeps s3 with a08, and
        // a04.
        assertEquals("s3 (locked): a08\na04 (locked)", show(emptyList(), "articleType2", skip = 1).text.text.toString())
    }

    @Test
    fun failingRequestGivesNoDataMessage() {
        // The path prefix makes every request miss the stub's /spaces/... pattern and get its 404
        // body; stopStub still clears this override.
        System.setProperty("contentful.endpoint", stub.endpoint + "missing/")

        val activity = show(emptyList(), "articleType1")

        val error = activity.viewModel.onMessageError.value!!
        assertEquals(NetworkErrorType.NoDataMessage.ordinal, error.type)
        // The message doubles as the assertion text, so a failure prints it.
        assertTrue(error.message, error.message.startsWith("FAILED REQUEST:"))
        assertEquals(error.message, activity.text.text.toString())
        assertEquals(false, activity.viewModel.isViewLoading.value)
        assertEquals(View.GONE, activity.progress.visibility)
    }
}
