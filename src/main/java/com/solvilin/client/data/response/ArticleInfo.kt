/*
 * Copies an article entry's fields into plain properties. A SubCategoryInfo is nested only when
 * the subCategory field holds a CDAEntry; any other value, or none, gives null.
 */
package com.solvilin.client.data.response

import com.contentful.java.cda.CDAEntry

/** An article entry of one of the [ContentfulType]s, read from its fields. */
class ArticleInfo(entry: CDAEntry, val entryID: String, val articleType: String) {
    val slugArray: List<String>? = entry.getField("slugs")
    val previewLocked: Boolean = entry.getField<Boolean>("previewLocked") ?: false
    val regions: List<String>? = entry.getField("regions")
    val subCategory: SubCategoryInfo? = (entry.getField<Any>("subCategory") as? CDAEntry)?.let { SubCategoryInfo(it) }
    /**
     * Empty when there is no subcategory.
     */
    val subCategoryID: String = subCategory?.entryID ?: ""
    var locked = false
}
