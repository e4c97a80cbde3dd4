/*
 * Shows a spinner of books and a two-level tree of chapters and sections for topic training, and
 * reports chosen topics to the host activity when it is a TopicTrainingActivity. The presenter
 * loads the books and calls updateBooks, which fills the spinner and calls loadKnowledgeTree. That
 * call resets the selection state and requests the tree, and updateKnowledgeTreeData accepts only
 * the answer for the current book. After the tree is shown, the next frame either applies a stored
 * selection, restores the current topic or picks the first leaf. Requests for another book, or
 * made before data arrives, wait in pendingTopicSelection; showDialog is set false for one
 * automatic pick and reset to true after each leaf pick.
 */
package com.xh.aitutor.topictraining.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.R
import com.xh.aitutor.topictraining.adapter.KnowledgeTreeAdapter
import com.xh.aitutor.topictraining.model.Catalog
import com.xh.aitutor.topictraining.model.CatalogMasteryCalculator
import com.xh.aitutor.topictraining.model.KnowledgeBook
import com.xh.aitutor.topictraining.model.KnowledgeTreeResBean
import com.xh.aitutor.topictraining.presenter.KnowledgeTreePresenter
import com.xh.android.bean.RequestFailBean
import com.xh.common.base1.BaseFragment

class KnowledgeTreeFragment : BaseFragment(), IKnowledgeTreeView {

    // 选中知识点时是否让 activity 弹窗提示
    internal var showDialog = true

    /**
     * Id of the book whose tree is shown or loading, empty until the first loadKnowledgeTree. It
     * is sent with every onTopicSelected and is used to drop answers for other books.
     */
    private var currentBookId: String = ""

    /**
     * Last non-empty book list; its indices match the spinner positions.
     */
    private var books: List<KnowledgeBook> = emptyList()

    private var knowledgeAdapter: KnowledgeTreeAdapter? = null
    private var rvKnowledgeTree: RecyclerView? = null
    var spinnerSubject: Spinner? = null
    /**
     * Spinner index of the shown book, -1 before books arrive. onItemSelected compares against it,
     * and cancel uses it to revert.
     */
    internal var currentBookPosition: Int = -1

    /** 教材切换或数据加载完成前暂存的知识点选择 */
    private var pendingTopicSelection: PendingTopicSelection? = null
    /**
     * False from loadKnowledgeTree until the matching tree arrives; while false, selection
     * requests are only stored.
     */
    private var isDataLoaded = false

    /**
     * Last selected catalog. It is cleared on a book switch, so the next tree load picks the first
     * leaf instead of restoring a topic.
     */
    private var selectedItem: Catalog? = null

    /**
     * A null bookId matches any loaded book. notifyActivity false only highlights the topic, and
     * showDialog is passed on to onTopicSelected.
     */
    private data class PendingTopicSelection(
            val bookId: String?,
            val topicId: String,
            val notifyActivity: Boolean,
            val showDialog: Boolean
    )

    override fun layoutId(): Int = R.layout.fragment_knowledge_tree

    override fun initPresenter(): KnowledgeTreePresenter = KnowledgeTreePresenter()

    override fun getBundleData() {}

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
    }

    override fun updateBooks(books: List<KnowledgeBook>) {
        // An empty list is ignored, and the earlier books and spinner stay as they were.
        if (books.isEmpty()) return
        this.books = books

        // 构建适配器
        spinnerSubject?.let { spinner ->
            val adapter =
                    object :
                            ArrayAdapter<KnowledgeBook>(context!!, R.layout.spinner_subject_default, books) {
                        // ArrayAdapter writes toString() of the item into text1 by default. Both
                        // overrides write bookName instead, so both layouts need an
                        // android.R.id.text1 TextView.
                        override fun getView(
                                position: Int,
                                convertView: View?,
                                parent: ViewGroup
                        ): View {
                            val view = super.getView(position, convertView, parent)
                            view.findViewById<TextView>(android.R.id.text1).text =
                                    getItem(position)?.bookName
                            return view
                        }

                        override fun getDropDownView(
                                position: Int,
                                convertView: View?,
                                parent: ViewGroup
                        ): View {
                            val view = super.getDropDownView(position, convertView, parent)
                            view.findViewById<TextView>(android.R.id.text1).text =
                                    getItem(position)?.bookName
                            return view
                        }
                    }
            adapter.setDropDownViewResource(R.layout.spinner_subject_item)
            spinner.adapter = adapter
        }

        spinnerSubject?.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                    ) {
                        // Picking the book already shown does nothing here, for example when
                        // cancel or a programmatic setSelection restores currentBookPosition.
                        if (currentBookPosition != position) {
                            // 如果有未保存的目录进度 先进行提示保存
                            val activity = (activity as? TopicTrainingActivity);
                            // Unsaved progress is handled first. onSure switches books with
                            // showDialog false, so the first leaf chosen automatically does not
                            // prompt. cancel moves the spinner back.
                            activity?.runAfterPendingLearningChangesSaved(object : TopicCallback{
                                override fun onSure() {
                                    showDialog = false
                                    currentBookPosition = position
                                    loadKnowledgeTree(books[position])
                                }

                                override fun cancel() {
                                    // At -1 no book has been shown yet, so there is nothing to
                                    // revert to.
                                    if (currentBookPosition >= 0 && currentBookPosition != position) {
                                        spinnerSubject?.setSelection(currentBookPosition)
                                    }
                                }

                            })
                        }
                        SensorsDataAutoTrackHelper.trackListView(parent, view, position);
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {}
                }

        val requestedBookId = pendingTopicSelection?.bookId
        // Uses the book of a stored selection if present. With books [B1, B2], a pending "B2"
        // gives index 1, and a null or unknown id gives 0. currentBookPosition is set before
        // setSelection, so the listener treats that position as unchanged.
        val bookIndex = books.indexOfFirst { it.bookId == requestedBookId }.takeIf { it >= 0 } ?: 0
        currentBookPosition = bookIndex
        spinnerSubject?.setSelection(bookIndex, false)
        loadKnowledgeTree(books[bookIndex])
    }

    override fun updateKnowledgeTreeData(knowledgeTreeResBean: KnowledgeTreeResBean) {
        // A blank bookId in the answer is always accepted. Otherwise an answer for an earlier book
        // is discarded.
        if (knowledgeTreeResBean.bookId.isNotBlank() && knowledgeTreeResBean.bookId != currentBookId) {
            return
        }

        val treeData = (presenter as KnowledgeTreePresenter).classifyKnowledgeTreeData(knowledgeTreeResBean)

        // 聚合目录掌握度
        CatalogMasteryCalculator.updateTreeMastery(treeData)

        knowledgeAdapter?.updateData(treeData)

        // Set before the post, so selectTopic calls made in between go straight to
        // applyTopicSelection on the new data.
        isDataLoaded = true
        val pendingSelection =
                pendingTopicSelection?.takeIf {
                    it.bookId.isNullOrBlank() || it.bookId == currentBookId
                }
        if (pendingSelection != null) {
            pendingTopicSelection = null
        }
        // Read before posting. After a book switch loadKnowledgeTree has cleared selectedItem, so
        // the first leaf is chosen instead. A reload of the same book keeps and restores the
        // current topic.
        val currentId = selectedItem?.catalogId
        // If the view is already gone, none of this runs. Otherwise it runs after the adapter
        // update has been queued.
        view?.post {
            if (pendingSelection != null) {
                applyTopicSelection(pendingSelection)
            } else {
                if (!currentId.isNullOrBlank()) {
                    findCatalogById(currentId)?.let { cat ->
                        selectedItem = cat
                        val catPos = knowledgeAdapter?.expandAndSelect(cat) ?: -1
                        if (catPos >= 0) rvKnowledgeTree?.smoothScrollToPosition(catPos)
                    }
                } else {
                    // The first child of the first chapter. If there is no chapter or it has no
                    // children, nothing is selected. The chapter is expanded before
                    // expandAndSelect so the leaf has a row, and the current showDialog decides
                    // whether a dialog appears.
                    val firstLeaf = treeData.firstOrNull()?.children?.firstOrNull() ?: return@post
                    treeData.first().isExpanded = true
                    knowledgeAdapter?.updateData(treeData)
                    val pos = knowledgeAdapter?.expandAndSelect(firstLeaf) ?: -1
                    if (pos >= 0) {
                        onKnowledgeItemClick(firstLeaf, pos)
                    }
                }
            }
        }
    }

    /**
     * Failures are ignored, so isDataLoaded stays false and later selections stay pending.
     */
    override fun httpFailed(requestFailBean: RequestFailBean?) {}

    private fun initViews() {
        spinnerSubject = view?.findViewById(R.id.spinner_subject)
        rvKnowledgeTree = view?.findViewById(R.id.rv_knowledge_tree)
        rvKnowledgeTree?.layoutManager = LinearLayoutManager(context)

        // Without a context no adapter is made and books are never requested.
        val context = context ?: return
        knowledgeAdapter = KnowledgeTreeAdapter(context) { catalog, position ->
            // A user's own pick always asks, even when a book switch selected no first leaf.
            showDialog = true
            onKnowledgeItemClick(catalog, position)
        }
        rvKnowledgeTree?.adapter = knowledgeAdapter

        loadBooks()
    }

    private fun loadBooks() {
        (presenter as KnowledgeTreePresenter).loadBooks()
    }

    /**
     * Reloads the current book without clearing selectedItem, so the answer restores the same
     * topic.
     */
    fun loadKnowledgeTreeData() {
        (presenter as KnowledgeTreePresenter).loadKnowledgeTreeData(currentBookId)
    }

    /** 导航到当前知识点之后的下一个叶子知识点 */
    fun navigateToNextTopic(currentCatalogId: String): Boolean {
        // Returns false and changes nothing when the adapter has no leaf after this one.
        val nextLeaf = knowledgeAdapter?.getNextLeafAfter(currentCatalogId) ?: return false
        selectedItem = nextLeaf
        val position = knowledgeAdapter?.expandAndSelect(nextLeaf) ?: -1
        if (position >= 0) rvKnowledgeTree?.scrollToPosition(position)
        (activity as? TopicTrainingActivity)?.onTopicSelected(currentBookId, nextLeaf)
        return true
    }

    private fun onKnowledgeItemClick(item: Catalog, position: Int) {
        // A chapter with children only expands or collapses. Leaves and childless chapters are
        // reported, and then showDialog returns to true, so a false value lasts for one pick.
        if (item.level == 0 && item.children.isNotEmpty()) {
            knowledgeAdapter?.toggleExpand(position)
        } else {
            (activity as? TopicTrainingActivity)?.onTopicSelected(currentBookId, item, showDialog)
            selectedItem = item
            showDialog = true;
        }
    }

    /** 根据知识点 ID 选中对应的知识点 */
    fun selectTopicById(topicId: String) {
        // Always targets the shown book, so it never switches books.
        selectTopic(bookId = currentBookId, topicId = topicId, showDialog = true)
    }

    fun selectTopic(bookId: String?, topicId: String, showDialog: Boolean) {
        // A blank bookId becomes null, which means the current book.
        val requestedBookId = bookId?.takeIf { it.isNotBlank() }
        val selection =
                PendingTopicSelection(
                        bookId = requestedBookId,
                        topicId = topicId,
                        notifyActivity = true,
                        showDialog = showDialog
                )
        val targetBookId = selection.bookId
        // For another book, the request is stored, the spinner moves without notifying, and that
        // book's tree is loaded. If the id is not in books, the request stays stored and no load
        // starts.
        if (targetBookId != null && targetBookId != currentBookId) {
            pendingTopicSelection = selection
            val bookIndex = books.indexOfFirst { it.bookId == targetBookId }.takeIf { it >= 0 } ?: return
            currentBookPosition = bookIndex
            spinnerSubject?.setSelection(bookIndex, false)
            loadKnowledgeTree(books[bookIndex])
            return
        }

        // Same book but tree not loaded yet: the request is applied when the tree arrives.
        if (!isDataLoaded) {
            pendingTopicSelection = selection
            return
        }

        applyTopicSelection(selection)
    }

    /** 仅恢复目录选中状态，不触发业务回调。 */
    fun restoreSelectedTopic(topicId: String) {
        if (!isDataLoaded) {
            // While currentBookId is still empty, this bookId counts as blank, so the request
            // matches whichever book loads first.
            pendingTopicSelection = PendingTopicSelection(currentBookId, topicId, false, false)
            return
        }
        applyTopicSelection(PendingTopicSelection(currentBookId, topicId, false, false))
    }

    private fun applyTopicSelection(selection: PendingTopicSelection) {
        // An unknown id leaves everything unchanged.
        val catalog = findCatalogById(selection.topicId) ?: return
        selectedItem = catalog
        val position = knowledgeAdapter?.expandAndSelect(catalog) ?: -1
        // If the adapter cannot place the item, selectedItem has changed but nothing scrolls and
        // no one is notified.
        if (position < 0) return
        rvKnowledgeTree?.smoothScrollToPosition(position)
        if (selection.notifyActivity) {
            (activity as? TopicTrainingActivity)?.onTopicSelected(
                    currentBookId,
                    catalog,
                    selection.showDialog,
            )
        }
    }

    /** 在树数据中查找指定 catalogId 的知识点 */
    private fun findCatalogById(topicId: String?): Catalog? {
        // Searches only chapters and their direct children; the first match wins.
        knowledgeAdapter?.treeData?.forEach { chapter ->
            if (chapter.catalogId == topicId) return chapter
            chapter.children.forEach { section ->
                if (section.catalogId == topicId) return section
            }
        }
        return null
    }

    internal fun loadKnowledgeTree(book: KnowledgeBook) {
        // The id is set before the request, so the request and the stale-answer check in
        // updateKnowledgeTreeData both use the new book.
        currentBookId = book.bookId
        selectedItem = null
        isDataLoaded = false
        loadKnowledgeTreeData()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
