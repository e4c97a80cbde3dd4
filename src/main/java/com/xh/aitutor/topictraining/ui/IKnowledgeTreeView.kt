/*
 * View contract for a knowledge-tree screen, which receives a tree response and a book list
 * through two update calls.
 */
package com.xh.aitutor.topictraining.ui

import com.xh.aitutor.topictraining.model.KnowledgeBook
import com.xh.aitutor.topictraining.model.KnowledgeTreeResBean
import com.xh.android.base.BaseView

interface IKnowledgeTreeView : BaseView {

    fun updateKnowledgeTreeData(knowledgeTreeResBean:KnowledgeTreeResBean)
    fun updateBooks(books: List<KnowledgeBook>)
}
