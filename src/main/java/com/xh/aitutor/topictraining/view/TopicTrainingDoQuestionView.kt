/*
 * Shows one group of questions at a time inside this frame. A single question gets one inflated
 * question view. A composite group shows its first question as a parent stem above a ViewPager
 * that holds the remaining child questions. showQuestions clears what was shown, inflates the
 * matching layout and fires the changed listener; later calls read or replace the active question
 * using currentQuestions, the pager's current item and the child adapter. The latest handwriting
 * config and the optional mixed-layout activity and parent are kept as shared state and applied to
 * every question view as it is built or re-rendered, so binding them before showQuestions affects
 * the first render.
 */
package com.xh.aitutor.topictraining.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import androidx.viewpager.widget.ViewPager

import com.xh.aitutor.databinding.ViewTopicTrainingDoQuestionBinding
import com.xh.aitutor.databinding.ViewTopicTrainingQuestionCompositeParentBinding
import com.xh.aitutor.databinding.ViewTopicTrainingQuestionNormalBinding
import com.xh.aitutor.topictraining.adapter.TopicTrainingSonQuestionPagerAdapter
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.handwritingtool.bean.HandWritingToolMoreConfig
import com.xh.handwritingtool.weiget.HandWritingToolView
import com.xh.questiontype.QTHWHelper
import com.xh.questiontype.QTQuestionView
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.utils.QTMixedLayoutHelper
import java.lang.ref.WeakReference

class TopicTrainingDoQuestionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Inflated with attachToRoot set to true, so the layout is added to this FrameLayout at
     * construction.
     */
    private val binding = ViewTopicTrainingDoQuestionBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Mirrors the group last shown: index 0 is the single question or the parent stem, and index n
     * is the child on pager page n-1. Its size decides the single or composite branch in every
     * method below.
     */
    private var currentQuestions: List<QTQuestion>
    /**
     * Parallel to currentQuestions by index. It may be shorter or empty, and then the getOrNull
     * lookups below yield null.
     */
    private var currentSourceItems: List<TopicQuestionItemResponse>
    private var normalQuestionView: QTQuestionView? = null
    private var parentQuestionView: QTQuestionView? = null
    private var sonQuestionPagerAdapter: TopicTrainingSonQuestionPagerAdapter? = null
    private var handWritingToolView: HandWritingToolView? = null
    /**
     * Fired before the active child page changes, on drag start or on a button or jump to a
     * different page. The changed listener fires afterwards.
     */
    private var activeQuestionChangingListener: (() -> Unit)? = null
    private var activeQuestionChangedListener: (() -> Unit)? = null
    /**
     * Kept so that views created later, such as a new group or a new child adapter, receive the
     * same config. It stays null until a tool is bound or a config change arrives.
     */
    private var latestHandWritingConfig: QTHWHelper.HWConfig? = null
    private var mixedActivity: Activity? = null
    private var mixedQuestionParent: View? = null

    init {
        currentQuestions = emptyList()
        currentSourceItems = emptyList()
        // Steps one page back or forward from the current page. With a single question no adapter
        // exists, so the click does nothing.
        binding.ivLast.setOnClickListener { setViewPagerCurrentItem(-1) }
        binding.ivNext.setOnClickListener { setViewPagerCurrentItem(1) }
    }

    fun bindHandWritingTool(tool: HandWritingToolView) {
        handWritingToolView = tool
        // 先关闭原有手写
        tool.setHandWritingViews(emptyList(), false)
        // Derives the config from the tool's current settings and pushes it to any views already
        // on screen.
        latestHandWritingConfig = tool.handWritingConfig.toHwConfig()
        applyHandWritingConfig(latestHandWritingConfig)
    }

    fun onHandWritingToolConfigChanged(config: HandWritingToolMoreConfig?) {
        // A null config still becomes an HWConfig with -1 colour and size values and actionType 0,
        // so it is applied rather than skipped.
        latestHandWritingConfig = config.toHwConfig()
        applyHandWritingConfig(latestHandWritingConfig)
    }

    fun bindMixedLayout(activity: Activity, questionParent: View) {
        mixedActivity = activity
        mixedQuestionParent = questionParent
    }

    fun setActiveQuestionChangedListener(listener: (() -> Unit)?) {
        activeQuestionChangedListener = listener
    }

    fun setActiveQuestionChangingListener(listener: (() -> Unit)?) {
        activeQuestionChangingListener = listener
    }

    fun showQuestions(
        questions: List<QTQuestion>,
        sourceItems: List<TopicQuestionItemResponse> = emptyList(),
    ) {
        // Throws IllegalArgumentException on an empty list before the old views are cleared, so
        // the previous group stays on screen.
        require(questions.isNotEmpty()) { "questions must not be empty" }
        // The old views, adapter and page listeners are released first, so flQuestion never holds
        // two question layouts.
        clearCurrentQuestionViews()
        currentQuestions = questions
        currentSourceItems = sourceItems
        if (questions.size == 1) {
            // 单题直接承接旧题型布局
            showNormalQuestion(questions.first())
        } else {
            // 多题（复合）走父题干 + 子题 ViewPager 结构
            showCompositeQuestion(questions.first(), questions.drop(1))
        }
        // For a composite group this is the only notification for the initial child page 0.
        activeQuestionChangedListener?.invoke()
    }

    /** 返回当前组全部题目（单题/父+子）。 */
    fun getQuestions(): List<QTQuestion> {
        // Reads the questions from the views instead of currentQuestions, so edits made inside the
        // views are returned. It returns an empty list when nothing is shown.
        return if (currentQuestions.size <= 1) {
            // 单题：从题目视图得到最新题目对象
            val question = normalQuestionView?.question
            if (question == null) emptyList() else listOf(question)
        } else {
            // 多题：顺序输出父题 + 子题对象
            listOfNotNull(parentQuestionView?.question) + sonQuestionPagerAdapter?.getQuestions().orEmpty()
        }
    }

    /** 返回“当前分组展示中的题目 + 原始题目节点”映射。 */
    fun getRenderedQuestionTargets(): List<Pair<QTQuestion, TopicQuestionItemResponse?>> {
        // Pairs items by position. For a parent with two children and two source items the result
        // is (parent, s0), (child1, s1), (child2, null).
        return getQuestions().mapIndexed { index, question ->
            question to currentSourceItems.getOrNull(index)
        }
    }

    /**
     * 获取当前激活题目对应的讲解索引
     * @return 0=单题或父题, 1..n=子题位置
     */
    fun getActiveExplainIndex(): Int {
        return if (currentQuestions.size <= 1) {
            0
        } else {
            // Pager page 0 is the first child, which sits at group index 1, so page 2 maps to
            // index 3.
            binding.questionViewPager.currentItem + 1
        }
    }

    fun getCurrentQuestionCount(): Int {
        return currentQuestions.size
    }

    fun isCurrentCompositeQuestion(): Boolean {
        return currentQuestions.size > 1
    }

    fun getCurrentCompositeChildIndex(): Int {
        // Returns -1 when there is no child pager; otherwise it returns the zero-based page.
        return if (currentQuestions.size > 1) binding.questionViewPager.currentItem else -1
    }

    /** 返回当前可见题目在分组内的位置。 */
    fun getActiveQuestionTarget(): TopicTrainingActiveQuestionTarget? {
        if (currentQuestions.size <= 1) {
            val view = normalQuestionView ?: return null
            val question = view.question
            // Refreshes the cached single-question list with the view's current question object.
            currentQuestions = listOf(question)
            return TopicTrainingActiveQuestionTarget(
                view,
                question,
                0,
                false,
                currentSourceItems.getOrNull(0),
            )
        }
        val adapter = sonQuestionPagerAdapter ?: return null
        val pagerIndex = binding.questionViewPager.currentItem
        return adapter.getActiveQuestionTarget(pagerIndex)?.let {
            // The adapter's target is relative to the page, so it is shifted by one because the
            // parent holds group index 0. The source item is looked up at that shifted index.
            val childIndex = pagerIndex + 1
            return@let it.copy(
                indexInCurrentGroup = childIndex,
                isCompositeChild = true,
                sourceItem = currentSourceItems.getOrNull(childIndex),
            )
        }
    }

    /** 用最新题干替换当前激活题目内容，不额外增删 View。 */
    fun renderActiveQuestion(question: QTQuestion) {
        // The single branch reuses the existing view and repeats the mixed layout, question,
        // header limit and config steps in the same order as showNormalQuestion.
        if (currentQuestions.size <= 1) {
            currentQuestions = listOf(question)
            normalQuestionView?.let {
                applyMixedLayout(it)
                it.question = question
                applyCompactScrollHeaderLimit(it)
                latestHandWritingConfig?.let { config ->
                    it.setHWConfig(config)
                }
            }
        } else {
            val pagerIndex = binding.questionViewPager.currentItem
            sonQuestionPagerAdapter?.replaceQuestion(pagerIndex, question)
            val childIndex = pagerIndex + 1
            val updatedQuestions = currentQuestions.toMutableList()
            // The guard leaves the cached list unchanged when the pager index points past its end.
            if (childIndex in updatedQuestions.indices) {
                updatedQuestions[childIndex] = question
            }
            currentQuestions = updatedQuestions
        }
        activeQuestionChangedListener?.invoke()
    }

    /** 将当前组题目切到“已提交状态”展示。 */
    fun markCurrentGroupSubmitted() {
        if (currentQuestions.size <= 1) {
            normalQuestionView?.question?.let { question ->
                question.sceneType = 4
                question.showAnswer = true
                // renderActiveQuestion also fires the changed listener, so this branch returns
                // without firing it again.
                renderActiveQuestion(question)
            }
            return
        }
        // Only the children are marked. Each is changed in place and pushed back to its page by
        // index, and the parent stem is kept unchanged as the first entry.
        val submittedQuestions = sonQuestionPagerAdapter?.getQuestions().orEmpty().map { question ->
            question.sceneType = 4
            question.showAnswer = true
            question
        }
        submittedQuestions.forEachIndexed { index, question ->
            sonQuestionPagerAdapter?.replaceQuestion(index, question)
        }
        currentQuestions = listOf(currentQuestions.first()) + submittedQuestions
        activeQuestionChangedListener?.invoke()
    }

    /**
     * Keeps the listeners, the handwriting tool and the mixed-layout bindings so another
     * showQuestions call can follow; destroy drops those as well.
     */
    fun release() {
        clearCurrentQuestionViews()
        currentQuestions = emptyList()
        currentSourceItems = emptyList()
    }

    fun destroy() {
        release()
        handWritingToolView = null
        latestHandWritingConfig = null
        activeQuestionChangingListener = null
        activeQuestionChangedListener = null
        mixedActivity = null
        mixedQuestionParent = null
    }

    private fun showNormalQuestion(question: QTQuestion) {
        val questionBinding = ViewTopicTrainingQuestionNormalBinding.inflate(
            LayoutInflater.from(context), binding.flQuestion, false
        )
        // Inflated without attaching and then added explicitly, so the binding gives direct access
        // to the question view inside it.
        binding.flQuestion.addView(questionBinding.root)
        val view = questionBinding.qtQuestionView
        applyMixedLayout(view)
        // The mixed layout is applied before the question is set; the header limit and handwriting
        // config are applied after.
        view.question = question
        applyCompactScrollHeaderLimit(view)
        latestHandWritingConfig?.let { config ->
            view.setHWConfig(config)
        }
        normalQuestionView = view
        // Hides the pager and its title row so the single question fills the frame.
        binding.viewPagerTitleLayout.visibility = GONE
        binding.questionViewPager.visibility = GONE
    }

    private fun showCompositeQuestion(parentQuestion: QTQuestion, sonQuestions: List<QTQuestion>) {
        val parentBinding = ViewTopicTrainingQuestionCompositeParentBinding.inflate(
            LayoutInflater.from(context), binding.flQuestion, false
        )
        binding.flQuestion.addView(parentBinding.root)
        val parentView = parentBinding.qtQuestionViewForComplex
        applyMixedLayout(parentView)
        parentView.question = parentQuestion
        // 父题干最小高度以整个做题视图的高度为准
        // Held weakly: the helper keeps the provider for as long as parentView, which this view holds.
        val doQuestionView = WeakReference(this)
        // The provider returns 0 once this view has been collected, so the minimum stem height
        // falls back to zero.
        applyCompactScrollHeaderLimit(parentView) { doQuestionView.get()?.height ?: 0 }
        latestHandWritingConfig?.let { config ->
            parentView.setHWConfig(config)
        }
        parentQuestionView = parentView

        // The adapter receives only the children and the mixed-layout bindings current at
        // creation; later bindMixedLayout calls do not reach an existing adapter.
        sonQuestionPagerAdapter = TopicTrainingSonQuestionPagerAdapter(sonQuestions, mixedActivity, mixedQuestionParent).apply {
            updateHandWritingConfig(latestHandWritingConfig)
        }

        binding.questionViewPager.adapter = sonQuestionPagerAdapter
        // Keeps every child page alive at once, so switching pages does not recreate child
        // question views.
        binding.questionViewPager.offscreenPageLimit = sonQuestions.size
        binding.questionViewPager.currentItem = 0
        binding.questionViewPager.visibility = VISIBLE
        binding.viewPagerTitleLayout.visibility = VISIBLE
        updateSonQuestionNavigation(0, sonQuestions.size)
        // Drops any listener left from a previous group before attaching this one, which captures
        // sonQuestions.
        binding.questionViewPager.clearOnPageChangeListeners()
        binding.questionViewPager.addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            // Ensures one changing callback per drag gesture; the flag resets when the pager
            // settles to idle.
            private var notifiedChanging = false

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int,
            ) = Unit

            override fun onPageScrollStateChanged(state: Int) {
                // Only user drags reach the changing listener here. Button and jump switches call
                // it themselves before setting the page.
                if (state == ViewPager.SCROLL_STATE_DRAGGING && !notifiedChanging) {
                    notifiedChanging = true
                    activeQuestionChangingListener?.invoke()
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    notifiedChanging = false
                }
            }

            override fun onPageSelected(position: Int) {
                updateSonQuestionNavigation(position, sonQuestions.size)
                activeQuestionChangedListener?.invoke()
            }
        })
    }

    private fun setViewPagerCurrentItem(distance: Int) {
        val total = sonQuestionPagerAdapter?.count ?: return
        // Clamped to the valid pages: at page 0 a step of -1 stays at 0, and with three pages a
        // step of +1 from page 2 stays at 2. The changing listener fires only on a real move,
        // while the changed listener always fires.
        val targetIndex = (binding.questionViewPager.currentItem + distance).coerceIn(0, total - 1)
        if (targetIndex != binding.questionViewPager.currentItem) {
            activeQuestionChangingListener?.invoke()
        }
        binding.questionViewPager.currentItem = targetIndex
        updateSonQuestionNavigation(targetIndex, total)
        activeQuestionChangedListener?.invoke()
    }

    /** 直接跳到指定复合大题子题。 */
    fun setCompositeChildIndex(childIndex: Int) {
        val total = sonQuestionPagerAdapter?.count ?: return
        // With a count of 0, coerceIn(0, -1) would throw, so the method returns early.
        if (total <= 0) return
        val targetIndex = childIndex.coerceIn(0, total - 1)
        if (targetIndex != binding.questionViewPager.currentItem) {
            activeQuestionChangingListener?.invoke()
        }
        binding.questionViewPager.currentItem = targetIndex
        updateSonQuestionNavigation(targetIndex, total)
        activeQuestionChangedListener?.invoke()
    }

    private fun updateSonQuestionNavigation(position: Int, total: Int) {
        // For example, position 0 of 3 shows "1/3" and disables the previous button, which is
        // dimmed to 0.4 alpha.
        binding.tvIndex.text = "${position + 1}/$total"
        binding.ivLast.isEnabled = position > 0
        binding.ivNext.isEnabled = position < total - 1
        binding.ivLast.alpha = if (binding.ivLast.isEnabled) 1f else 0.4f
        binding.ivNext.alpha = if (binding.ivNext.isEnabled) 1f else 0.4f
    }

    private fun applyHandWritingConfig(config: QTHWHelper.HWConfig?) {
        // The config is null only before any tool is bound; in that case the views keep their
        // current config.
        if (config == null) return
        normalQuestionView?.setHWConfig(config)
        parentQuestionView?.setHWConfig(config)
        sonQuestionPagerAdapter?.updateHandWritingConfig(config)
    }

    private fun applyMixedLayout(questionView: QTQuestionView) {
        // Both bindings must be set, or the question view keeps its default layout.
        val activity = mixedActivity ?: return
        val parent = mixedQuestionParent ?: return
        QTMixedLayoutHelper.applyLandscapePortraitMixedMode(activity, parent, questionView)
    }

    private fun applyCompactScrollHeaderLimit(
        questionView: QTQuestionView,
        minimumStemHeightProvider: () -> Int = { 0 },
    ) {
        // The same two helpers are applied to every question view. Single questions use the
        // default provider, which gives a minimum stem height of 0.
        TopicTrainingQuestionScrollHeaderHelper.applyCompactLimit(questionView)
        TopicTrainingStemHandwritingHeightHelper.bind(questionView, minimumStemHeightProvider)
    }

    private fun clearCurrentQuestionViews() {
        // The listeners and adapter are detached from the pager before the adapter is released, so
        // the pager no longer refers to it.
        binding.questionViewPager.clearOnPageChangeListeners()
        binding.questionViewPager.adapter = null
        sonQuestionPagerAdapter?.release()
        sonQuestionPagerAdapter = null
        normalQuestionView?.release()
        parentQuestionView?.release()
        normalQuestionView = null
        parentQuestionView = null
        binding.flQuestion.removeAllViews()
    }

    private fun HandWritingToolMoreConfig?.toHwConfig(): QTHWHelper.HWConfig {
        return QTHWHelper.HWConfig().apply {
            // The graphics type takes precedence, and the line type is used only when the graphics
            // type is null.
            drawType = this@toHwConfig?.drawGraphicsType ?: this@toHwConfig?.drawLineType
            penColor = this@toHwConfig?.penColorRes ?: -1
            geometryPaintColor = this@toHwConfig?.penColorRes ?: -1
            paintSizeThreshold = this@toHwConfig?.penSize ?: -1f
            // A selectToolIndex of 1 maps to actionType 1; any other value, or a null config, maps
            // to 0.
            actionType = if (this@toHwConfig?.selectToolIndex == 1) {
                1
            } else {
                0
            }
        }
    }
}
