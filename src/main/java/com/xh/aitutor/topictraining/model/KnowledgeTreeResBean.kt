/*
 * Holds a book's id, name, count and catalog list; every field defaults to empty or zero.
 */
package com.xh.aitutor.topictraining.model

data class KnowledgeTreeResBean(
    val bookId: String = "",
    val bookName: String = "",
    val count: Int = 0,
    val catalogs: MutableList<Catalog> = mutableListOf()
)
