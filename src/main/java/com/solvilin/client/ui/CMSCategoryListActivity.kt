/*
 * Screen that asks its view model for one category's feeds and shows them as plain text. The
 * layout is built in code: a vertical layout with a progress bar above a text view. onCreate
 * builds the views, takes the view model from a store the Activity owns, observes loading, feeds
 * and errors, and then starts the load with getFeeds. The store is cleared in onDestroy.
 */
package com.solvilin.client.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.solvilin.client.data.response.ContentfulType
import com.solvilin.client.viewmodel.cms.CMSCategoryListViewModel

/**
 * Shows one category's feeds. The Intent carries [EXTRA_CATEGORY_ID], and optionally
 * [EXTRA_CONTENT_TYPES] (all three when none), [EXTRA_TAGS], [EXTRA_ACTIVE_PACKAGE_NAMES]
 * and [EXTRA_SKIP] (0 when none).
 */
class CMSCategoryListActivity : Activity() {

    companion object {
        const val EXTRA_CATEGORY_ID = "categoryId"
        const val EXTRA_CONTENT_TYPES = "contentTypes"
        const val EXTRA_TAGS = "tags"
        const val EXTRA_ACTIVE_PACKAGE_NAMES = "activePackageNames"
        const val EXTRA_SKIP = "skip"
    }

    /**
     * Needed because android.app.Activity is not a ViewModelStoreOwner; a fresh store per instance
     * means the view model and its load start over whenever the Activity is recreated.
     */
    private val viewModelStore = ViewModelStore()
    lateinit var viewModel: CMSCategoryListViewModel
    lateinit var progress: ProgressBar
    lateinit var text: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progress = ProgressBar(this)
        progress.visibility = View.GONE
        text = TextView(this)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(progress)
            addView(text)
        })

        viewModel = ViewModelProvider(
            viewModelStore,
            ViewModelProvider.AndroidViewModelFactory.getInstance(application)
        )[CMSCategoryListViewModel::class.java]
        // Uses observeForever because this Activity is not a LifecycleOwner; an observer also
        // fires at once if the LiveData already holds a value.
        viewModel.isViewLoading.observeForever {
            progress.visibility = if (it) View.VISIBLE else View.GONE
        }
        // Each feed becomes one line. A single article shows as its label. A subcategory shows as
        // its label, a colon and its articles' labels joined by commas, for example "s2: a03,
        // a05". A feed missing the fields its kind needs throws on the !!.
        viewModel.onDataSourceLiveData.observeForever { feeds ->
            text.text = feeds.joinToString("\n") { feed ->
                if (feed.isArticle) label(feed.article!!.entryID, feed.article.locked)
                else label(feed.subCategoryID!!, feed.subCategory!!.locked) + ": " +
                    feed.subCategoryArticles!!.joinToString(", ") { label(it.entryID, it.locked) }
            }
        }
        // An error replaces the whole text with its message.
        viewModel.onMessageError.observeForever { text.text = it.message }

        // An empty content-types extra stays empty; only a missing one becomes all three
        // ContentfulType values.
        viewModel.getFeeds(
            this,
            intent.getStringArrayListExtra(EXTRA_CONTENT_TYPES)
                ?: ContentfulType.values().mapTo(ArrayList()) { it.value },
            intent.getStringArrayListExtra(EXTRA_TAGS) ?: arrayListOf(),
            intent.getStringArrayListExtra(EXTRA_ACTIVE_PACKAGE_NAMES) ?: arrayListOf(),
            intent.getIntExtra(EXTRA_SKIP, 0),
            intent.getStringExtra(EXTRA_CATEGORY_ID).orEmpty()
        )
    }

    /**
     * For example, label("s3", true) gives "s3 (locked)".
     */
    private fun label(id: String, locked: Boolean) = if (locked) "$id (locked)" else id

    /**
     * Clearing the store calls onCleared on the view model it holds.
     */
    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }
}
