/*
 * Holds one node of a catalog tree nested through children, carrying the session and mastery that
 * the calculator reads and writes.
 */
package com.xh.aitutor.topictraining.model

/**
 * Only mastery and isExpanded can be reassigned, so the calculator sets mastery in place.
 */
data class Catalog(
    val catalogId: String = "",
    val catalogIndex: Int = 0,
    val catalogName: String = "",
    val count: Int = 0,
    val packageLockType: Int = 0,
    val parentCatalogId: String = "",
    val publishStatus: Int = 0,
    val systemCatalogId: String = "",
    val systemCatalogName: String = "",
    val tagCount: Int = 0,
    val version: Int = 0,
    val session: Session? = null,
    val level: Int = 0,
    var mastery: Int = 0,
    val questionCount: Int = 0,
    var isExpanded: Boolean = false,
    val children: MutableList<Catalog> = mutableListOf()
)
