/*
 * Pages sub-questions in a ViewPager, showing one question view per page and keeping a mutable
 * copy of the question list. Live pages are tracked by position in two sparse arrays, so reads
 * prefer the question held by a live view over the stored copy. When a page is destroyed, its
 * view's question is written back into the list. The last handwriting config is remembered, pushed
 * to live pages and applied to any page created later. Call release when done so every live view
 * is released.
 */
package com.xh.aitutor.topictraining.adapter

import android.app.Activity
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.xh.aitutor.databinding.ViewTopicTrainingSonQuestionBinding
import com.xh.aitutor.topictraining.view.TopicTrainingActiveQuestionTarget
import com.xh.aitutor.topictraining.view.TopicTrainingQuestionScrollHeaderHelper
import com.xh.aitutor.topictraining.view.TopicTrainingStemHandwritingHeightHelper
import com.xh.questiontype.QTHWHelper
import com.xh.questiontype.QTQuestionView
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.utils.QTMixedLayoutHelper

/**
 * 子题 ViewPager 适配器：每页一个 [QTQuestionView]。
 */
internal class TopicTrainingSonQuestionPagerAdapter(
    questions: List<QTQuestion>,
    private val mixedActivity: Activity?,
    private val mixedQuestionParent: View?
) : PagerAdapter() {

    /**
     * Mutable copy of the input, so destroyItem and replaceQuestion can store questions without
     * changing the caller's list.
     */
    private val questions = questions.toMutableList()
    /**
     * Holds only pages that are currently instantiated, keyed by page position.
     */
    private val holders = SparseArray<ViewHolder>()
    private val views = SparseArray<View>()
    /**
     * Kept so pages created later get the last config too.
     */
    private var latestHandWritingConfig: QTHWHelper.HWConfig? = null

    override fun getCount(): Int = questions.size

    /**
     * instantiateItem returns the page's root view as its key, so a plain equality check is
     * enough.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val binding = ViewTopicTrainingSonQuestionBinding.inflate(
            LayoutInflater.from(container.context), container, false
        )
        val questionView = binding.qtSonQuestionView
        val holder = ViewHolder(questionView)
        val question = questions[position]
        // Mixed layout runs before the question is set, and the header and handwriting helpers run
        // after it; replaceQuestion repeats this order.
        applyMixedLayout(holder.questionView)
        holder.questionView.setQuestion(question)
        TopicTrainingQuestionScrollHeaderHelper.applyCompactLimit(holder.questionView)
        TopicTrainingStemHandwritingHeightHelper.bind(holder.questionView)
        latestHandWritingConfig?.let { holder.questionView.setHWConfig(it) }
        holder.questionView.addOnAttachStateChangeListener(
            object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = Unit

                // On detach, the view's stem image and listening listeners are cleared.
                override fun onViewDetachedFromWindow(v: View) {
                    if (v is QTQuestionView) {
                        v.setStemImgListener(null)
                        v.setQTListeningClickListener(null)
                    }
                }
            }
        )
        val itemView = binding.root
        container.addView(itemView)
        holders.put(position, holder)
        views.put(position, itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // Falls back to the page object when the position is no longer tracked, for example after
        // release cleared the arrays.
        val v = views.get(position) ?: (obj as? View)
        v?.let { container.removeView(it) }
        holders.get(position)?.apply {
            if (position in questions.indices) {
                // Saves the view's current question before release, so getQuestions keeps the
                // page's state after it scrolls away.
                questions[position] = questionView.getQuestion()
            }
            questionView.release()
        }
        holders.remove(position)
        views.remove(position)
    }

    fun updateHandWritingConfig(config: QTHWHelper.HWConfig?) {
        latestHandWritingConfig = config
        // A null config is stored but not pushed, so existing pages keep their previous config.
        config?.let {
            for (index in 0 until holders.size()) {
                holders.valueAt(index).questionView.setHWConfig(it)
            }
        }
    }

    /**
     * For each position, uses the live view's question when its page exists, otherwise the stored
     * copy.
     */
    fun getQuestions(): List<QTQuestion> = questions.indices.map { position ->
        holders.get(position)?.questionView?.getQuestion() ?: questions[position]
    }

    fun getActiveQuestionTarget(position: Int): TopicTrainingActiveQuestionTarget? {
        val holder = holders.get(position) ?: return null
        val question = getQuestionAt(position) ?: return null
        return TopicTrainingActiveQuestionTarget(
            holder.questionView,
            question,
            position + 1,
            true,
            null
        )
    }

    fun getQuestionAt(position: Int): QTQuestion? =
        holders.get(position)?.questionView?.getQuestion()
            ?: questions.getOrNull(position)

    fun replaceQuestion(position: Int, question: QTQuestion) {
        if (position !in questions.indices) return
        questions[position] = question
        val holder = holders.get(position)
        // A live page is rebound in place; otherwise the pager is told to refresh.
        if (holder != null) {
            applyMixedLayout(holder.questionView)
            holder.questionView.setQuestion(question)
            TopicTrainingQuestionScrollHeaderHelper.applyCompactLimit(holder.questionView)
            TopicTrainingStemHandwritingHeightHelper.bind(holder.questionView)
            latestHandWritingConfig?.let { holder.questionView.setHWConfig(it) }
        } else {
            notifyDataSetChanged()
        }
    }

    /**
     * Views are not removed from their container here; afterwards getQuestionAt and getQuestions
     * fall back to the stored list.
     */
    fun release() {
        for (index in 0 until holders.size()) {
            holders.valueAt(index).questionView.release()
        }
        holders.clear()
        views.clear()
    }

    /** 统一走公共横竖屏混排模式；未提供 Activity 或父视图时跳过。 */
    private fun applyMixedLayout(questionView: QTQuestionView) {
        val activity = mixedActivity ?: return
        val parent = mixedQuestionParent ?: return
        QTMixedLayoutHelper.applyLandscapePortraitMixedMode(
            activity,
            parent,
            questionView
        )
    }

    private class ViewHolder(val questionView: QTQuestionView)
}
