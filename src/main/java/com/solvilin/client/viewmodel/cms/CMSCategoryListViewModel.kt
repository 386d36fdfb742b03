/*
 * Loads one category's articles from the Contentful delivery API and turns them into a feed list
 * for the UI. The list is exposed as LiveData along with a loading flag and an error message.
 * getFeeds checks connectivity and launches a coroutine that builds a client and calls
 * getAllFeeds. getAllFeeds fetches up to three article content types in parallel, filters each
 * entry through createArticles and collects the accepted ones in the shared articleList.
 * createFeed then groups articles under sub categories accepted by getFilteredSubCategory and
 * orders the result with sub category groups first; both the success and failure branches reset
 * the loading flag and publish either the feed list or a NetworkErrorInfo.
 */
package com.solvilin.client.viewmodel.cms

import android.app.Activity
import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.contentful.java.cda.CDAArray
import com.contentful.java.cda.CDAClient
import com.contentful.java.cda.CDAEntry
import com.contentful.java.cda.CDAResource
import com.contentful.java.cda.QueryOperation
import com.solvilin.client.data.response.ArticleInfo
import com.solvilin.client.data.response.ContentfulType
import com.solvilin.client.data.response.FeedInfo
import com.solvilin.client.data.response.NetworkErrorInfo
import com.solvilin.client.data.response.NetworkErrorType
import com.solvilin.client.data.response.SubCategoryInfo
import com.solvilin.client.extensions.LogEx
import com.solvilin.client.helpers.MethodHelper

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Holds per-screen state; articleList is reused across calls and cleared at the start of each
 * getAllFeeds, so results never accumulate between pages.
 */
class CMSCategoryListViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        const val TAG = "CMSCategoryListViewModel"
    }

    /**
     * Emits the ordered feed, sub category groups first and then standalone articles, after each
     * successful load.
     */
    private val _onDataSource = MutableLiveData<ArrayList<FeedInfo>>()
    val onDataSourceLiveData: LiveData<ArrayList<FeedInfo>> = _onDataSource

    private val _isViewLoading = MutableLiveData<Boolean>()
    val isViewLoading: LiveData<Boolean> = _isViewLoading

    /**
     * Set with a NoInternetLayout code when offline, or with a NoDataMessage code carrying the
     * exception text when fetching or processing fails.
     */
    private val _onMessageError = MutableLiveData<NetworkErrorInfo>()
    val onMessageError: LiveData<NetworkErrorInfo> = _onMessageError

    /**
     * Working buffer filled by getArticleList and read by createFeed; it holds each entryID at
     * most once.
     */
    private val articleList = arrayListOf<ArticleInfo>()

    fun getFeeds(
        activity: Activity,
        contentTypes: ArrayList<String>,
        tagsList: ArrayList<String>,
        activePackageNames: ArrayList<String>,
        skipValue: Int,
        categoryId: String
    ) {
        // Offline calls never start a coroutine; the loading flag is posted true only when a fetch
        // will actually run.
        if (MethodHelper.isConnectingToInternet()) {
            _isViewLoading.postValue(true)
            viewModelScope.launch {
                // A fresh client is built for each request; if the JVM system property
                // contentful.endpoint is set, it replaces the client's default endpoint.
                val client = CDAClient.builder()
                    .setSpace("CONTENTFUL_SPACE_ID")
                    .setToken("CONTENTFUL_ACCESS_TOKEN")
                    .apply { System.getProperty("contentful.endpoint")?.let { setEndpoint(it) } }
                    .build()
                getAllFeeds(
                    activity,
                    client,
                    contentTypes,
                    tagsList,
                    activePackageNames,
                    skipValue,
                    categoryId
                )
            }
        } else {
            _isViewLoading.postValue(false)
            val error = NetworkErrorInfo(
                NetworkErrorType.NoInternetLayout.ordinal,
                "No Internet"
            )
            // Assigned with setValue rather than postValue, so getFeeds must be called on the main
            // thread.
            _onMessageError.value = error
        }
    }

    // get posts from restfull service with Coroutine
    internal suspend fun getAllFeeds(
        activity: Activity,
        client: CDAClient,
        contentTypes: ArrayList<String>,
        tagsList: ArrayList<String>,
        activePackageNames: ArrayList<String>,
        skipValue: Int,
        categoryId: String
    ) {
        // Clearing first means a new skipValue replaces the previous page's articles instead of
        // appending to them.
        articleList.clear()
            try {
                // A job stays null when its content type is not requested, and the safe calls
                // below then skip its await and item processing.
                var jobArticleType1: Deferred<CDAArray>? = null
                var jobArticleType2: Deferred<CDAArray>? = null
                var jobArticleType3: Deferred<CDAArray>? = null

                if(contentTypes.contains(ContentfulType.ArticleType1.value))
                {

                    // Runs on Dispatchers.Default so the blocking fetch stays off the main thread
                    // and up to three requests run at once. It matches entries whose category link
                    // id equals categoryId, offsets by skipValue and resolves linked entries up to
                    // two levels deep.
                    jobArticleType1 = viewModelScope.async(Dispatchers.Default) {
                        client.fetch(CDAEntry::class.java)
                            .withContentType(ContentfulType.ArticleType1.value)
                            .where("fields.category.sys.id", QueryOperation.IsEqualTo, categoryId)
                            .skip(skipValue)
                            .include(2)
                            .all()
                    }
                }

                if(contentTypes.contains(ContentfulType.ArticleType2.value))
                {

                    jobArticleType2 = viewModelScope.async(Dispatchers.Default) {
                        client.fetch(CDAEntry::class.java)
                            .withContentType(ContentfulType.ArticleType2.value)
                            .where("fields.category.sys.id", QueryOperation.IsEqualTo, categoryId)
                            .skip(skipValue)
                            .include(2)
                            .all()
                    }
                }
                if(contentTypes.contains(ContentfulType.ArticleType3.value))
                {

                    jobArticleType3 = viewModelScope.async(Dispatchers.Default) {
                        client.fetch(CDAEntry::class.java)
                            .withContentType(ContentfulType.ArticleType3.value)
                            .where("fields.category.sys.id", QueryOperation.IsEqualTo, categoryId)
                            .skip(skipValue)
                            .include(2)
                            .all()
                    }
                }

                // Awaiting in order still lets every started fetch proceed in parallel; a failed
                // fetch rethrows here and is handled by the catch block.
                val articleTypeArray1 = jobArticleType1?.await()
                val articleTypeArray2 = jobArticleType2?.await()
                val articleTypeArray3 = jobArticleType3?.await()


                // Items are processed type 1, then 2, then 3, which fixes the order of articles
                // inside each sub category group.
                val itemsArrayArticleType1 = articleTypeArray1?.items()
                itemsArrayArticleType1?.let {
                    getArticleList(it, tagsList)
                }

                val itemsArrayArticleType2 = articleTypeArray2?.items()
                itemsArrayArticleType2?.let {
                    getArticleList(it,tagsList)
                }

                val itemsArrayArticleType3 = articleTypeArray3?.items()
                itemsArrayArticleType3?.let {
                    getArticleList(it, tagsList)
                }

                val feedInfoList = createFeed(articleList, tagsList,activePackageNames)
                LogEx.d("FeedInfoList=",feedInfoList.toString())
                // viewModelScope resumes on the main dispatcher after the awaits, so setValue is
                // allowed here.
                _onDataSource.value = feedInfoList
                _isViewLoading.postValue(false)
            } catch (ex: Exception) {
                // Any exception from fetching, casting or building the feed lands here, and its
                // toString becomes the message shown in the error.
                val error = NetworkErrorInfo(
                    NetworkErrorType.NoDataMessage.ordinal,
                    ex.toString()
                )
                _onMessageError.value = error
                _isViewLoading.postValue(false)
            }
    }

    /**
     * Adds each accepted entry whose content type is one of the three article types to
     * articleList. Entries of any other type are dropped without notice, and an entryID already in
     * the list is skipped.
     */
    private fun getArticleList(itemsArrayArticleType: List<CDAResource>, tagsList: ArrayList<String>)
    {
        itemsArrayArticleType?.let {
            for (item in it) {
                // The cast relies on every query having fetched CDAEntry; any other resource would
                // throw ClassCastException, which reaches the catch in getAllFeeds.
                val articleType = (item as CDAEntry).contentType().id()
                LogEx.d("articletype ",articleType)

                if(articleType == ContentfulType.ArticleType1.value)
                {
                    val articleInfo = createArticles(item,tagsList)
                    if(articleInfo != null)
                    {
                        // A linear scan per item guards against the same entry arriving twice, for
                        // example through overlapping queries.
                        val isAlreadyAdded = articleList.any {
                            it.entryID  == articleInfo.entryID
                        }
                        if (!isAlreadyAdded){
                            articleList.add(articleInfo)
                        }
                    }
                }
                else if(articleType == ContentfulType.ArticleType2.value)
                {
                    val articleInfo = createArticles(item,tagsList)
                    if(articleInfo != null)
                    {
                        val isAlreadyAdded = articleList.any {
                            it.entryID  == articleInfo.entryID
                        }
                        if (!isAlreadyAdded){
                            articleList.add(articleInfo)
                        }
                    }

                }
                else if(articleType == ContentfulType.ArticleType3.value)
                {
                    val articleInfo = createArticles(item,tagsList)
                    if(articleInfo != null)
                    {
                        val isAlreadyAdded = articleList.any {
                            it.entryID  == articleInfo.entryID
                        }
                        if (!isAlreadyAdded){
                            articleList.add(articleInfo)
                        }
                    }
                }

            }
        }
    }

    /**
     * Builds the feed in one pass and then reorders it. Example: A has no sub category, B and C
     * share accepted sub category S1, and D's sub category S2 is rejected. The pass gives article
     * A, then group S1 with B, then that group rebuilt with B and C, then article D. The result is
     * [S1:[B, C], A, D], with A and D ordered by entryID.
     */
    private fun createFeed(articleList: ArrayList<ArticleInfo>, tagsList: ArrayList<String>, activePackageNames: ArrayList<String>): ArrayList<FeedInfo> {
        val subCategoryInfoList = arrayListOf<SubCategoryInfo>()
        val feedInfoList = arrayListOf<FeedInfo>()
        // create feeds and sub category (if any) list
        val finalFeedInfoList = arrayListOf<FeedInfo>()
        articleList.forEach {
            // for sub category
            val filteredSubCategory = getFilteredSubCategory(it.subCategory, tagsList,activePackageNames)
            filteredSubCategory?.let {
                val isAlreadyAdded = subCategoryInfoList.any {
                    it.entryID  == filteredSubCategory.entryID
                }
                if (!isAlreadyAdded){
                    subCategoryInfoList.add(filteredSubCategory)
                }
            }

            // An empty subCategoryID makes the article a standalone feed item.
            if (it.subCategoryID.isEmpty()) {
                val feedInfo = FeedInfo(
                    true,
                    article = it
                )
                feedInfoList.add(feedInfo)
            } else {
                val selectedSubCategoryList = subCategoryInfoList.filter { subCategory ->
                    subCategory.entryID == it.subCategoryID
                }
                // A sub category that was not accepted leaves its article standalone, in the else
                // branch below.
                if (selectedSubCategoryList.size > 0) {
                    val matchingFeedList = feedInfoList.filter { feed ->
                        feed.subCategoryID == selectedSubCategoryList[0].entryID
                    }

                    if (matchingFeedList.size > 0) {
                        // The existing article list is extended in place, and the feed is rebuilt
                        // with the same sub category. It is then written back at the group's
                        // index, so the group keeps its position in feedInfoList.
                        val oldArticles = matchingFeedList[0].subCategoryArticles
                        oldArticles?.add(it)
                        val newFeed = FeedInfo(
                            false,
                            selectedSubCategoryList[0].entryID,
                            selectedSubCategoryList[0],
                            oldArticles
                        )
                        val index = feedInfoList.indexOfFirst { feed ->
                            feed.subCategoryID == it.subCategoryID
                        }
                        feedInfoList[index] = newFeed
                    } else {
                        val subCategoryArticles = arrayListOf<ArticleInfo>()
                        subCategoryArticles.add(it)
                        val feed = FeedInfo(
                            false,
                            selectedSubCategoryList[0].entryID,
                            selectedSubCategoryList[0],
                            subCategoryArticles
                        )
                        feedInfoList.add(feed)
                    }
                } else {
                    val feedInfo = FeedInfo(
                        true,
                        article = it
                    )
                    feedInfoList.add(feedInfo)
                }
            }
        }

        // Standalone articles sort by entryID and groups by subCategoryID, both in plain string
        // order; groups are then placed ahead of articles.
        val articlesOnlyFeeds = feedInfoList.filter { feedInfo : FeedInfo ->
            feedInfo.isArticle
        }.sortedBy { feedInfo -> feedInfo.article?.entryID }.toCollection(ArrayList<FeedInfo>())

        val subCategoryOnlyFeeds = feedInfoList.filter { feedInfo : FeedInfo ->
            !feedInfo.isArticle
        }.sortedBy { feedInfo -> feedInfo.subCategoryID }.toCollection(ArrayList<FeedInfo>())

        finalFeedInfoList.addAll(subCategoryOnlyFeeds)
        finalFeedInfoList.addAll(articlesOnlyFeeds)

        return finalFeedInfoList
    }

    /**
     * Accepts an entry if one of its slugs equals a requested tag and checkArticleRegion passes.
     * Failing that, a previewLocked entry that passes the region check is returned with locked set
     * to true; anything else gives null. Example: slugs [x, y] with tags [y] and a passing region
     * check give an unlocked article, while tags [z] on a previewLocked entry give a locked one.
     */
    private fun createArticles(entry : CDAEntry,tagsList:ArrayList<String>) : ArticleInfo? {
        val entryId = entry.id()
        val articleType = entry.contentType().id()
        val articleModel = ArticleInfo(entry,entryId,articleType)
        var isTagAvailable = false
        // With no slugs or no tags the tag search is skipped, leaving only the preview-locked
        // path.
        if (articleModel.slugArray != null && articleModel.slugArray!!.size > 0) {
            if (tagsList.size > 0) {
                // The labelled break stops both loops at the first match that passes the region
                // check; a match that fails it lets the search continue.
                loop@ for (tag in tagsList) {
                    for (slug in articleModel.slugArray!!) {
                        if (slug == tag) {
                            if (MethodHelper.checkArticleRegion(articleModel)) {
                                isTagAvailable = true
                                break@loop
                            }
                        }
                    }
                }
            }
        }
        // A tag match takes precedence over previewLocked, so an article accepted by tag is never
        // marked locked.
        if (isTagAvailable) {
            return articleModel
        }
        else if (articleModel.previewLocked) {
            if (MethodHelper.checkArticleRegion(articleModel)) {
                articleModel.locked = true
                return articleModel
            }
        }
        return null
    }

    /**
     * Applies three checks in order: a packageNameArray entry equal to an active package name,
     * then a tag equal to one in tagsList, then previewLocked. Each check also requires
     * checkSubCategoryRegion to pass. The first check that succeeds returns the sub category, and
     * only the last one marks it locked; a null input, or no check succeeding, returns null.
     */
    private fun getFilteredSubCategory(articleSubCategory: SubCategoryInfo?, tagsList: ArrayList<String>,activePackageNames: ArrayList<String>): SubCategoryInfo? {
        var isPackageNameAvailable = false

        if(articleSubCategory != null) {
            if(articleSubCategory.packageNameArray != null && articleSubCategory.packageNameArray!!.isNotEmpty()) {
                if (articleSubCategory.packageNameArray!!.size > 0) {
                    if (activePackageNames.size > 0) {
                        loop@ for (activePackageName in activePackageNames) {
                            for (packageName in articleSubCategory.packageNameArray!!) {
                                if (packageName == activePackageName) {
                                    if (MethodHelper.checkSubCategoryRegion(articleSubCategory)) {
                                        isPackageNameAvailable = true
                                        break@loop
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // A package match returns at once, so tags and previewLocked are not consulted.
            if (isPackageNameAvailable) {
                return articleSubCategory
            }

            var isTagAvailable = false

            if(articleSubCategory.tagsArray != null && articleSubCategory.tagsArray!!.isNotEmpty()) {
                if (articleSubCategory.tagsArray!!.size > 0) {
                    if (tagsList.size > 0) {
                        loop@ for (tag in tagsList) {
                            for (subCategoryTag in articleSubCategory.tagsArray!!) {
                                if (subCategoryTag == tag) {
                                    if (MethodHelper.checkSubCategoryRegion(articleSubCategory)) {
                                        isTagAvailable = true
                                        break@loop
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if (isTagAvailable) {
                return articleSubCategory
            }
            else if (articleSubCategory.previewLocked) {
                if (MethodHelper.checkSubCategoryRegion(articleSubCategory)) {
                    // Sets locked on the same SubCategoryInfo the article refers to, so the flag
                    // is visible wherever that object is used.
                    articleSubCategory.locked = true
                    return articleSubCategory
                }
            }
        }
        return null
    }
}
