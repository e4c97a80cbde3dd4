/*
 * Loads the book list and a book's knowledge tree through KnowledgeTreeModel, showing a toast and
 * a debug log on failure. A loaded tree is grouped into chapters and sections, and the grouped
 * list goes to CatalogMasteryCalculator.updateTreeMastery. The view then receives the original
 * response, not the grouped list.
 */
package com.xh.aitutor.topictraining.presenter

import com.xh.aitutor.topictraining.model.Catalog
import com.xh.aitutor.topictraining.model.CatalogMasteryCalculator
import com.xh.aitutor.topictraining.model.KnowledgeBook
import com.xh.aitutor.topictraining.model.KnowledgeTreeModel
import com.xh.aitutor.topictraining.model.KnowledgeTreeResBean
import com.xh.aitutor.topictraining.ui.IKnowledgeTreeView
import com.xh.android.base.BasePresenter
import com.xh.android.bean.RequestFailBean
import com.xh.android.utils.ToastUtils
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.xhcore.common.http.strategy.LogUtils

/**
 * 知识树Presenter
 *
 */
class KnowledgeTreePresenter : BasePresenter<IKnowledgeTreeView>() {

    /**
     * 知识树Model
     */
    private val model = KnowledgeTreeModel()

    /**
     * 获取书本列表
     */
    fun loadBooks() {
        model.loadBooks(object : AbstractOnApiListener<List<KnowledgeBook>>() {
            override fun onSuccess(data: List<KnowledgeBook>?) {
                // A null list is ignored silently, with no toast.
                data?.let {
                    mView?.updateBooks(it)
                }
            }

            override fun onError(bean: RequestFailBean?) {
                ToastUtils.showToast("获取书本列表失败")
                LogUtils.d("xhhyj","获取书本列表失败!code:${bean?.errorCode}, message:${bean?.businessErrorMsg}")
            }
        })
    }

    /**
     * 获取知识树数据.
     * @param bookId 书本id
     */
    fun loadKnowledgeTreeData(bookId:String) {
        model.getKnowledgeTreeData(bookId, object : AbstractOnApiListener<KnowledgeTreeResBean>() {

            override fun onSuccess(data: KnowledgeTreeResBean?) {
                if (null != data) {
                    // The grouped list is used only for the mastery calculation here.
                    val classifiedData = classifyKnowledgeTreeData(data)
                    CatalogMasteryCalculator.updateTreeMastery(classifiedData)
                    mView?.updateKnowledgeTreeData(data)
                }
            }

            override fun onError(bean: RequestFailBean?) {
                ToastUtils.showToast("获取知识树数据失败")
                LogUtils.d("xhhyj","获取知识树数据失败!code:${bean?.errorCode}, message:${bean?.businessErrorMsg}")
            }
        })
    }

    /**
     * 根据parentCatalogId对目录数据进行第一层和第二层分类
     */
    fun classifyKnowledgeTreeData(knowledgeTreeResBean : KnowledgeTreeResBean) : MutableList<Catalog> {
        val idToNodeMap = mutableMapOf<String, Catalog>()
        val tree = mutableListOf<Catalog>()

        // 1. 把所有节点都初始化 children 列表并放入 map
        knowledgeTreeResBean.catalogs.forEach {
            // Copies leave the response objects untouched; parent id "0" marks a chapter at level
            // 0, and everything else gets level 1.
            val node = it.copy(level = if (it.parentCatalogId == "0") 0 else 1, children = mutableListOf())
            // A repeated catalogId overwrites the earlier map entry.
            idToNodeMap[it.catalogId] = node
            if (it.parentCatalogId == "0") {
                tree.add(node)
            }
        }

        // 2. 挂载子节点（小节）到父节点（大节）
        knowledgeTreeResBean.catalogs.forEach {
            if (it.parentCatalogId != "0") {
                // A child whose parent id is not in the map is dropped without notice.
                val parentNode = idToNodeMap[it.parentCatalogId]
                val childNodeSection = it.copy(level = 1, children = mutableListOf()) // 小节作为末端节点

                parentNode?.children?.add(childNodeSection)
            }
        }

        // 对第一层及其子节点按 catalogIndex 排序
        if (tree.size > 1) {
            // sortBy is stable, so equal catalogIndex values keep their response order.
            tree.sortBy { it.catalogIndex }
        }
        tree.forEach {
            if (it.children.size > 1) {
                it.children.sortBy { it.catalogIndex }
            }
        }
        return tree
    }
}
