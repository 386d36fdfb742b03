/*
 * The three article content types. The category Activity uses their values as its default
 * content-types list.
 */
package com.solvilin.client.data.response

/** The article content types of the Contentful space, by their content type id. */
enum class ContentfulType(val value: String) {
    ArticleType1("articleType1"),
    ArticleType2("articleType2"),
    ArticleType3("articleType3")
}
