package com.solvilin.client.data.response

/** One feed: a single [article] when [isArticle], else a subcategory with its articles. */
data class FeedInfo(
    val isArticle: Boolean,
    val subCategoryID: String? = null,
    val subCategory: SubCategoryInfo? = null,
    val subCategoryArticles: ArrayList<ArticleInfo>? = null,
    val article: ArticleInfo? = null
)
