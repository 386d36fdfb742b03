/*
 * Static helpers for the connectivity check and the region filter on articles and subcategories.
 * SolvilinApplication.onCreate sets appContext, and it must be set before isConnectingToInternet
 * runs, or reading the lateinit property throws.
 */
package com.solvilin.client.helpers

import android.content.Context
import android.net.ConnectivityManager
import com.solvilin.client.data.response.ArticleInfo
import com.solvilin.client.data.response.SubCategoryInfo
import java.util.Locale

object MethodHelper {

    /** The application context, handed in by the Application when the app starts. */
    lateinit var appContext: Context

    fun isConnectingToInternet(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Gives false when there is no active network, because the null-safe call leaves null,
        // which is not true.
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * For example, regions [DE, AT] pass on a device whose default locale country is AT and fail
     * on one in FR; a null or empty list always passes.
     */
    fun checkArticleRegion(article: ArticleInfo) = isRegionAllowed(article.regions)

    fun checkSubCategoryRegion(subCategory: SubCategoryInfo) = isRegionAllowed(subCategory.regions)

    /** True when no region is named, or the device's country is one of them. */
    private fun isRegionAllowed(regions: List<String>?) =
        regions.isNullOrEmpty() || regions.contains(Locale.getDefault().country)
}
