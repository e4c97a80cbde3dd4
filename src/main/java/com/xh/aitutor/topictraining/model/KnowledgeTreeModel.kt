/*
 * Builds user-scoped GET paths for a book list and for one book's knowledge tree, and sends both
 * through the inherited getRequest. Each call first resolves the current user id; with no user or
 * a non-positive id it returns without making a request or calling the listener.
 */
package com.xh.aitutor.topictraining.model

import com.xh.common.base.XHApplication
import com.xh.common.networkapi.BaseBrushApiImpl
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xuehai.provider.core.db.CPVDUserData
import java.util.Locale

class KnowledgeTreeModel : BaseBrushApiImpl() {

    fun loadBooks(listener: AbstractOnApiListener<List<KnowledgeBook>>) {
        // A null user falls back to 0L, so it fails the check below.
        val userId = CPVDUserData.getUser(XHApplication.mContext)?.userId ?: 0L
        if (userId > 0) {
            val uri = String.format(
                Locale.getDefault(),
                "/api/v1/users/%s/resources/books",
                userId,
            )
            getRequest("DA301011", uri, null, listener)
        }
    }

    fun getKnowledgeTreeData(
        bookId: String,
        listener: AbstractOnApiListener<KnowledgeTreeResBean>,
    ) {
        val userId = CPVDUserData.getUser(XHApplication.mContext)?.userId ?: 0L
        if (userId > 0) {
            val uri = String.format(
                Locale.getDefault(),
                "/api/v1/users/%s/resources/knowledge-tree?book_id=%s",
                userId,
                bookId,
            )
            getRequest("DA301011", uri, null, listener)
        }
    }

}
