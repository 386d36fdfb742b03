/*
 * Reads a subcategory entry's id and fields, with a missing previewLocked read as false. Nothing
 * here sets locked; it starts false for callers to set.
 */
package com.solvilin.client.data.response

import com.contentful.java.cda.CDAEntry

/** A subcategory entry, linked from an article's `subCategory` field. */
class SubCategoryInfo(entry: CDAEntry) {
    val entryID: String = entry.id()
    val packageNameArray: List<String>? = entry.getField("packageNames")
    val tagsArray: List<String>? = entry.getField("tags")
    val previewLocked: Boolean = entry.getField<Boolean>("previewLocked") ?: false
    val regions: List<String>? = entry.getField("regions")
    var locked = false
}
