package com.xh.aitutor.topictraining.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.databinding.DataBindingUtil
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftSnapshot
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.model.TopicTrainingTimerModel
import com.xh.aitutor.topictraining.model.VariantAnswerCardItem
import com.xh.aitutor.topictraining.presenter.ExercisePresenter
import com.xh.common.base1.BaseFragment

class ExerciseFragment : BaseFragment<IExerciseView>(), IExerciseView {

    override fun initPresenter(): ExercisePresenter = ExercisePresenter()

    private var _binding: com.xh.aitutor.databinding.FragmentExerciseBinding? = null
    /**
     * Throws when used before onCreateView sets _binding or after it is cleared; code that may run
     * outside the view's lifetime should read _binding instead.
     */
    private val binding: FragmentExerciseBinding
        get() = _binding ?: throw IllegalStateException("FragmentExerciseBinding is not available")

    private var pendingSolutionResourceType: Int = 0
    private var pendingForcedDraftSnapshot: TopicTrainingForcedDraftSnapshot? = null
    private var currentTopicDetail: TopicDetailItemResponse? = null

    private var currentTopicSessionKey: String? = null
    private var currentExampleQuestions: List<TopicQuestionItemResponse> = emptyList()
    private var variantAnswerCardItems: MutableList<VariantAnswerCardItem> = mutableListOf()
    private var currentAnswerCardIndex = -1
    private val answerModel: TopicTrainingResourceModel = TopicTrainingResourceModel()
    private var currentVariantIndex: Int = 0
    private var currentStage: LearningStage = LearningStage.defaultStage()
    private var currentQuestionType = ""
    private var pendingSolutionLectureUrl = ""
    private var clickSolutionStep = false
    private var pendingCompositeChildIndex: Int? = null
    private var hasNewQuestionRecordSinceTopicEntry = false
    private val localAnswerCache = mutableMapOf<String, AnswerSummaryResponse>()

    private val overviewTimer = StageTimer()
    private val questionTimer = StageTimer()
    private val questionLearningTimer = StageTimer()
    private val timerModel = TopicTrainingTimerModel()

    private var overviewWasShown = false
    /**
     * Bound to the main looper, so the posted runnables run on the UI thread where views may be
     * touched.
     */
    private val overviewHandler = Handler(Looper.getMainLooper())
    private val overviewContentHeightRunnable = Runnable { syncOverviewContentHeight() }
    private val overviewNoteSaveRunnable = Runnable { persistOverviewHandwritingNote() }
    private val overviewNoteState = OverviewNoteRuntimeState()
    private val questionAttemptTimeMs = mutableMapOf<String, Long>()
    private var learningTimerQuestionId = ""
    private var learningTimerQuestionType = ""
    private var isSubmittingQuestion = false

    private var isSelectionPopupVisible = false
    private var selectionPopupView: View? = null

    // Tracks how long the overview web view stays visible and reports each visible stretch
    private val overviewLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // The listener can still fire after the view is gone, so it returns early on a null
        // binding instead of going through the throwing getter.
        val b = _binding ?: return@OnGlobalLayoutListener
        val shown = b.webOverview.isShown
        // Layout passes happen often, so only a change in visibility starts or stops the timer;
        // repeated passes with the same state do nothing.
        if (shown != overviewWasShown) {
            overviewWasShown = shown
            if (overviewWasShown) {
                overviewTimer.start()
            } else {
                val elapsed = overviewTimer.stopAndGetSeconds()
                Log.d("StageTimer", "概要离开，本段 ${elapsed}s")
                // A stretch shorter than a second comes back as zero and is not reported.
                if (elapsed > 0) reportOverviewTime(elapsed)
            }
        }
    }

    // —— 调试计时器：每 500ms 刷新 ——
    private val debugHandler = Handler(Looper.getMainLooper())
    private val debugRunnable = object : Runnable {
        override fun run() {
            updateDebugTimerView()
            // Re-posts itself every 500 ms, so the refresh keeps running until this runnable is
            // removed from debugHandler.
            debugHandler.postDelayed(this, 500)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_exercise, container, false)
        mRootView = binding.root
        return binding.root
    }

}
