/*
 * Drives one topic's learning screen through three stages: an HTML overview with a pen overlay,
 * example questions, and variant question groups with an answer card, ending in a report dialog.
 * renderStage switches panels and, for question stages, hands the topic's items to
 * ExercisePresenter, which returns rendered questions through showQtQuestions. Answers are kept as
 * drafts in localAnswerCache. Submitting collects payloads, uploads local handwriting files one at
 * a time, then posts through TopicTrainingResourceModel, whose listener calls back into this
 * fragment. Three StageTimers track overview, attempt and learning time, and
 * resetTopicSessionState wipes all per-topic state when the session key changes.
 */
package com.xh.aitutor.topictraining.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.databinding.DataBindingUtil
import com.google.gson.Gson
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.bean.QuestionContextBean
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.CollectedAnswers
import com.xh.aitutor.topictraining.model.ExampleEntryStatus
import com.xh.aitutor.topictraining.model.ExerciseDraftSnapshot
import com.xh.aitutor.topictraining.model.GenerateReportRequest
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.ModuleCardResponse
import com.xh.aitutor.topictraining.model.OverviewDraftSnapshot
import com.xh.aitutor.topictraining.model.OverviewHandwritingSaveResult
import com.xh.aitutor.topictraining.model.QuestionContextBuilder
import com.xh.aitutor.topictraining.model.QuestionEntryStatus
import com.xh.aitutor.topictraining.model.ReportResponse
import com.xh.aitutor.topictraining.model.Session
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicQuestionGroups
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingClientResult
import com.xh.aitutor.topictraining.model.TopicTrainingCollectedQuestionAnswer
import com.xh.aitutor.topictraining.model.TopicTrainingEntryProgress
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftSnapshot
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionAction
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionFlow
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionMapper
import com.xh.aitutor.topictraining.model.TopicTrainingQuestionType
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.model.TopicTrainingSubmitAnswerRequest
import com.xh.aitutor.topictraining.model.TopicTrainingTimerModel
import com.xh.aitutor.topictraining.model.VariantAnswerCardItem
import com.xh.aitutor.topictraining.model.VariantAnswerCardResolver
import com.xh.aitutor.topictraining.model.VariantAnswerCardStatus
import com.xh.aitutor.topictraining.model.VariantEntryStatus
import com.xh.aitutor.topictraining.presenter.ExercisePresenter
import com.xh.aitutor.topictraining.view.OverviewWebView
import com.xh.aitutor.topictraining.view.TopicTrainingActiveQuestionTarget
import com.xh.android.bean.BusinessErrorMsgBean
import com.xh.android.bean.RequestFailBean
import com.xh.common.base.XHApplication
import com.xh.common.base1.BaseFragment
import com.xh.common.manager.ResourceUploadManager
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.common.util.ToastUtils
import com.xh.handwritingtool.bean.HandWritingToolMoreConfig
import com.xh.questiontype.bean.QTQuestion
import com.xh.questiontype.bean.QTQuestionEntity
import com.xh.questiontype.utils.QTMixedLayoutHelper
import com.xh.xhcore.common.util.DensityUtil
import com.xh.xhcore.common.util.JsonUtil
import com.xuehai.provider.core.db.CPVDUserData
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.math.max

/**
 * Link target of the video card that buildSolutionStepHtml inserts into the solution page.
 * handleSolutionStepUrl compares each URL to this exact string and, on a match, opens the stored
 * lecture instead of letting the WebView navigate.
 */
private const val SOLUTION_VIDEO_ENTRY_URL = "xhaitutor://solution-video"

/**
 * Debounce window for saving overview strokes. Every pen lift removes the pending save and posts
 * it again, so a run of strokes written less than 500 ms apart ends in a single save 500 ms after
 * the last lift.
 */
private const val OVERVIEW_NOTE_SAVE_DELAY_MS = 500L

/**
 * Implements IExerciseView so ExercisePresenter can hand prepared questions back to
 * showQtQuestions. Every presenter call below casts the base class's presenter field to
 * ExercisePresenter.
 */
class ExerciseFragment : BaseFragment(), IExerciseView {

    companion object {
        private const val TAG = "ExerciseFragment"
        private const val STAGE_TIMER_TAG = "StageTimer"
        /**
         * Separator between the id and the type inside a question key. It is two characters long,
         * so parseQuestionKey skips its full length rather than one character.
         */
        private const val QUESTION_KEY_SPLIT = "::"

        /**
         * Joins id and type with the separator, for example ("q1", "t") gives "q1::t".
         */
        fun buildQuestionKey(questionId: String, questionType: String): String {
            return "$questionId$QUESTION_KEY_SPLIT$questionType"
        }

        /**
         * Splits at the first separator: "q1::t" gives ("q1", "t") and "a::b::c" gives ("a",
         * "b::c"). A missing separator (index -1) returns null, and so does one at index 0, which
         * would leave an empty id. An empty type, as in "q1::", is still accepted.
         */
        fun parseQuestionKey(questionKey: String): Pair<String, String>? {
            val idx = questionKey.indexOf(QUESTION_KEY_SPLIT)
            if (idx <= 0) return null
            return Pair(questionKey.substring(0, idx), questionKey.substring(idx + QUESTION_KEY_SPLIT.length))
        }
    }

    /**
     * Creates the presenter that the base fragment stores; calls below reach it by casting that
     * stored presenter back to ExercisePresenter.
     */
    override fun initPresenter(): ExercisePresenter = ExercisePresenter()

    override fun layoutId(): Int = R.layout.fragment_exercise

    /**
     * Backing field for the layout binding, set in onCreateView and set to null in onDestroyView.
     * Callbacks that can land after the view is gone (posted tasks, JavaScript results, network
     * listeners) read this field and return on null instead of using binding.
     */
    private var _binding: com.xh.aitutor.databinding.FragmentExerciseBinding? = null
    /**
     * Non-null accessor that throws IllegalStateException once the view is destroyed, so it
     * belongs only on paths that run while the view exists.
     */
    private val binding: FragmentExerciseBinding
        get() = _binding ?: throw IllegalStateException("FragmentExerciseBinding is not available")

    /**
     * Resource type of the solution shown in the step panel. showSolutionStepPanel stores it
     * together with pendingSolutionLectureUrl, and it is read when the video card is tapped;
     * openDatacenterResource refuses values of 0 or below.
     */
    private var pendingSolutionResourceType: Int = 0
    /**
     * Draft handed in through setPendingForcedDraft. applyPendingForcedDraftIfNeeded applies it to
     * the first topic with the same book and catalog ids and then sets it back to null; for any
     * other topic it stays pending.
     */
    private var pendingForcedDraftSnapshot: TopicTrainingForcedDraftSnapshot? = null
    /**
     * Topic currently shown. It supplies the questions, the overview HTML, the catalog id for the
     * note key and the note's remote source. While it is null, overviewNoteKey returns null and
     * note saving does nothing.
     */
    private var currentTopicDetail: TopicDetailItemResponse? = null

    /**
     * Key of the topic session in the form session#book#catalog; session 12, book "b" and catalog
     * "c" give "12#b#c". renderTopicStage resets per-topic state only when this key changes, so
     * re-rendering the same topic keeps drafts and timers.
     */
    private var currentTopicSessionKey: String? = null
    /**
     * Example questions in display order, replaced each time the example stage renders. The
     * solution-step button looks up the active explanation by its index in this list.
     */
    private var currentExampleQuestions: List<TopicQuestionItemResponse> = emptyList()
    /**
     * Flat list of answer cards across all variant groups, each card carrying its variantIndex.
     * ensureVariantAnswerCardItems replaces it only when the question ids change, so card statuses
     * such as visited or submitted survive re-renders of the same questions.
     */
    private var variantAnswerCardItems: MutableList<VariantAnswerCardItem> = mutableListOf()
    /**
     * Position of the highlighted card in variantAnswerCardItems, or -1 for none. Every card
     * update first checks it against the list's indices. Navigation sets it to -1 before rendering
     * so that markCurrentAnswerCardVisited picks the card for the new question.
     */
    private var currentAnswerCardIndex = -1
    /**
     * Network model used for answer submission and report generation.
     */
    private val answerModel: TopicTrainingResourceModel = TopicTrainingResourceModel()
    /**
     * Index into the variant groups from TopicTrainingQuestionMapper.splitQuestions.
     * navigateVariant keeps it within 0 to count-1, and renderQuestionStage shows an empty list
     * when it points past the last group.
     */
    private var currentVariantIndex: Int = 0
    /** 当前展示的学习阶段。 */
    private var currentStage: LearningStage = LearningStage.defaultStage()
    /**
     * Question type string sent with submissions, set from the current stage each time
     * showQtQuestions runs. While it is blank, submitCollectedAnswer shows the failure toast and
     * stops before uploading anything.
     */
    private var currentQuestionType = ""
    private var pendingSolutionLectureUrl = ""
    /**
     * Set when the solution-step button is tapped and cleared when a new topic session starts;
     * only this class can write it.
     */
    var clickSolutionStep = false
        private set
    /**
     * Composite child to select after the next showQtQuestions. It is applied once and then
     * cleared. Answer-card navigation sets it from the tapped card, and forced drafts store and
     * restore it.
     */
    private var pendingCompositeChildIndex: Int? = null
    /**
     * Set by SubmitAnswerPayloadListener after a successful scene-4 submission and cleared when a
     * new topic session starts.
     */
    internal var hasNewQuestionRecordSinceTopicEntry = false
    // 本地答案缓存（按题目 id 存储）
    /** 本地答题缓存，切题或变式切换时用于回显 */
    private val localAnswerCache: MutableMap<String, AnswerSummaryResponse> = mutableMapOf()

    /**
     * Measures how long the overview stays visible. overviewLayoutListener starts it on show and
     * reports each stretch on hide, and onDestroyView reports whatever is still open.
     */
    private val overviewTimer = StageTimer()
    /** 当前题目计时器。 */
    private val questionTimer = StageTimer()
    /**
     * Learning-time timer for the active question, separate from the attempt timer. It runs in any
     * scene, not only while answering, and each settle reports its seconds as a delta instead of
     * adding them to questionAttemptTimeMs.
     */
    private val questionLearningTimer = StageTimer()
    /**
     * Sends overview time and per-question learning time to the server.
     */
    private val timerModel = TopicTrainingTimerModel()

    /**
     * Visibility of the overview web view at the last layout pass. The layout listener acts only
     * when this flips, and onResume resumes overviewTimer only if the overview was showing.
     */
    private var overviewWasShown = false
    /**
     * Main-thread handler shared by the height sync and the delayed note save, so onDestroyView
     * can cancel both through it.
     */
    private val overviewHandler = Handler(Looper.getMainLooper())
    /**
     * A single shared instance, so one removeCallbacks call in renderOverview or onDestroyView
     * cancels every scheduled height sync at once.
     */
    private val overviewContentHeightRunnable = object : Runnable {
        override fun run() {
            syncOverviewContentHeight()
        }
    }
    /** 延迟保存概述页手写笔迹。 */
    private val overviewNoteSaveRunnable = Runnable {
        // Does nothing once the binding is gone.
        if (_binding != null) {
            persistOverviewHandwritingNote()
        }
    }
    /**
     * Per-topic note bookkeeping: the local file path, the key already restored (so restore runs
     * once per key), and the baseline hash that marks the note as unchanged since it was last
     * loaded, restored or reset.
     */
    private val overviewNoteState = OverviewNoteRuntimeState()
    /**
     * Accumulated answering time per timer question id, where composite children share their
     * parent's id. seedQuestionAttemptTime fills an entry once from saved totals, each
     * stashActiveQuestionTime adds a stretch, and submissions send the total in whole seconds.
     */
    private val questionAttemptTimeMs = mutableMapOf<String, Long>() // question_id -> total ms
    /**
     * Question the learning timer was started for. It is captured at start so
     * settleQuestionLearningTime reports against that question even after the active one has
     * changed; both fields are blank while the timer is idle.
     */
    private var learningTimerQuestionId: String = ""
    private var learningTimerQuestionType: String = ""
    /**
     * True from the moment upload or submission starts until SubmitAnswerPayloadListener or an
     * upload failure clears it. While set, handleQuestionAction ignores taps and the submit button
     * is disabled and dimmed.
     */
    internal var isSubmittingQuestion = false

    /**
     * Whether the selection button is attached. selectionPopupView holds it so it can be removed
     * or moved.
     */
    private var isSelectionPopupVisible = false
    private var selectionPopupView: View? = null

    // Tracks how long the overview web view stays visible and reports each visible stretch
    /** 概述页布局变化时请求同步内容高度。 */
    private val overviewLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val b = _binding ?: return@OnGlobalLayoutListener
        val shown = b.webOverview.isShown
        // Acts only on transitions. Hidden to shown starts overviewTimer; shown to hidden stops it
        // and reports the stretch, skipping stretches of 0 seconds.
        if (shown != overviewWasShown) {
            overviewWasShown = shown
            if (overviewWasShown) {
                overviewTimer.start()
            } else {
                val elapsed = overviewTimer.stopAndGetSeconds()
                Log.d(STAGE_TIMER_TAG, "概要离开，本段 ${elapsed}s")
                if (elapsed > 0) reportOverviewTime(elapsed)
            }
        }
        // Runs on every layout pass, whether visibility changed or not, because the page height
        // can change while the overview stays visible.
        scheduleOverviewContentHeightSync()
    }

    // —— 调试计时器：每 500ms 刷新 ——
    private val debugHandler = Handler(Looper.getMainLooper())
    /**
     * Redraws the debug timer text and posts itself again 500 ms later, so once posted it keeps
     * running until it is removed from debugHandler.
     */
    private val debugRunnable = object : Runnable {
        override fun run() {
            updateDebugTimerView()
            debugHandler.postDelayed(this, 500)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates through DataBinding and also hands the root to the base class through mRootView
        // before returning it.
        _binding = DataBindingUtil.inflate(inflater, R.layout.fragment_exercise, container, false)
        mRootView = binding.root
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners and the solution web view client are set first, then the pen tools, question
        // view and overview bridge; renderStage runs last, after everything it uses has been
        // configured.
        initListener()
        initSolutionStepWebView()
        // Both toolbars hide their undo and area buttons; the overview toolbar also resets its UI
        // first.
        binding.overviewHandWritingToolView.run {
            resetUI()
            setRevokeBtnVisibility(false)
            setAreaOperationBtnVisibility(false)
        }
        binding.handWritingToolView.run {
            setRevokeBtnVisibility(false)
            setAreaOperationBtnVisibility(false)
        }
        // The main tool drives the question view's handwriting. The overview tool is attached to
        // the overview overlay separately, in bindOverviewHandwritingForStage.
        binding.topicTrainingQuestionView.bindHandWritingTool(binding.handWritingToolView)
        binding.overviewHandWritingToolView.registerToolConfigChangeObserver { config ->
            if (_binding == null) return@registerToolConfigChangeObserver
            // Applies the new pen settings to the overlay, then turns drawing back on in a posted
            // task that checks the binding again, because the view may be gone when the task runs.
            applyOverviewHandwritingConfig(config)
            binding.overviewHandwritingView.post {
                _binding?.overviewHandwritingView?.apply {
                    setCanDraw(true)
                    openHandWrite()
                }
            }
        }
        binding.handWritingToolView.registerToolConfigChangeObserver { config ->
            if (_binding == null) return@registerToolConfigChangeObserver
            binding.topicTrainingQuestionView.onHandWritingToolConfigChanged(config)
        }
        initOverviewHandwriting()
        // Fires before the active question switches, so settling learning time, stashing attempt
        // time and settling the card still see the outgoing question.
        binding.topicTrainingQuestionView.setActiveQuestionChangingListener {
            settleQuestionLearningTime("题目切换")
            stashActiveQuestionTime()
            if (currentStage == LearningStage.VARIANT) {
                settleCurrentAnswerCardItem()
            }
        }
        // Fires after the switch. The attempt timer is discarded here because its time was already
        // stashed, and it must be IDLE for startQuestionTimerForActiveQuestion to start it for the
        // new question.
        binding.topicTrainingQuestionView.setActiveQuestionChangedListener {
            settleQuestionLearningTime("题目状态更新")
            questionTimer.discard()
            startQuestionTimerForActiveQuestion("子题切换，新题开始计时")
            startQuestionLearningTimerForActiveQuestion()
            refreshSubmitButton()
            refreshQuestionToolbar()
            if (currentStage == LearningStage.VARIANT) {
                markCurrentAnswerCardVisited()
            }
        }
        binding.webOverview.viewTreeObserver.addOnGlobalLayoutListener(overviewLayoutListener)
        // Page-to-app bridge exposed to the injected selection script as window.AndroidBridge.
        // WebView calls these methods off the main thread, so each one switches to the UI thread
        // and is dropped if the fragment has no activity.
        binding.webOverview.addJavascriptInterface(object {
            @JavascriptInterface
            fun onSelectionChanged(selectedText: String, boundsJson: String) {
                activity?.runOnUiThread {
                    Log.d(TAG, "选区变化: text='$selectedText', bounds=$boundsJson")
                    // An empty selection is ignored here; clearing arrives through
                    // hideSelectionPopup instead.
                    if (selectedText.isNotEmpty()) {
                        updateSelectionPopup(selectedText, boundsJson)
                    }
                }
            }

            @JavascriptInterface
            fun hideSelectionPopup() {
                activity?.runOnUiThread {
                    Log.d(TAG, "收到JS通知：隐藏选择弹窗")
                    dismissSelectionPopup()
                }
            }
        }, "AndroidBridge")
        // Injects the selection script now. It runs again after every page finish and after the
        // overview layout, because loading new HTML replaces the page the earlier script ran in.
        setupWebViewSelectionListener()
        // Horizontal margins of 24 dp for the stage panel, converted to pixels.
        binding.layoutStagePanel.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            leftMargin = DensityUtil.dp2px(24f)
            rightMargin = DensityUtil.dp2px(24f)
        }
        // Initial render with the default stage; renderTopicStage renders again once a topic
        // arrives.
        renderStage(LearningStage.defaultStage())
    }

    /**
     * 初始化概述页的手写绘制层。
     */
    private fun initOverviewHandwriting() {
        binding.webOverview.run {
            // No overscroll glow or scrollbar over the overview; its strokes sit in a separate
            // overlay that follows the scroll.
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            // The overlay is not part of the page, so it is shifted up by the scroll offset to
            // keep strokes over the same text; scrolling 200 px gives translationY -200.
            onScrollChangedListener = { _, scrollY ->
                _binding?.overviewHandwritingView?.translationY = -scrollY.toFloat()
            }
            // After each page load, the selection script is injected again and the overlay height
            // is synced now and again at 300, 800 and 1500 ms, because a height read right after
            // load may not be the final one. Posting the same runnable again does not cancel
            // earlier posts, so all four syncs run.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    val binding = _binding ?: return
                    setupWebViewSelectionListener()
                    binding.webOverview.post { syncOverviewContentHeight() }
                    scheduleOverviewContentHeightSync(300)
                    scheduleOverviewContentHeightSync(800)
                    scheduleOverviewContentHeightSync(1500)
                }
            }
        }
        binding.overviewHandwritingView.apply {
            setCanDraw(true)
            openHandWrite()
            // Finger, mouse and unknown pointers are forwarded to the page for scrolling, and the
            // forwarded result is returned. A stylus returns false so the overlay's own touch
            // handling draws, and lifting or cancelling it schedules a save.
            setOnTouchListener { _, event ->
                if (shouldRouteOverviewTouchToWebView(event)) {
                    dispatchOverviewTouchToWebView(event)
                } else {
                    if (event.actionMasked == MotionEvent.ACTION_UP ||
                        event.actionMasked == MotionEvent.ACTION_CANCEL
                    ) {
                        scheduleOverviewHandwritingNoteSave()
                    }
                    false
                }
            }
        }
        // Pushes the toolbar's current settings to the overlay once, since the observer reports
        // only later changes.
        applyOverviewHandwritingConfig(binding.overviewHandWritingToolView.getHandWritingConfig())
    }

    /**
     * 判断概述页需要把哪些触摸交给网页内容处理。
     *
     * 手指、鼠标或未知指针交给网页滚动，手写笔继续进入笔迹层。
     */
    private fun shouldRouteOverviewTouchToWebView(event: MotionEvent): Boolean {
        // Checks only the first pointer's tool type, so in a multi-touch event the first finger or
        // pen decides the route for the whole event.
        val toolType = event.getToolType(0)
        return toolType == MotionEvent.TOOL_TYPE_FINGER ||
            toolType == MotionEvent.TOOL_TYPE_MOUSE ||
            toolType == MotionEvent.TOOL_TYPE_UNKNOWN
    }

    /**
     * 将概述页触摸事件直接转发给 WebView 内部 View 触发滚动。
     */
    private fun dispatchOverviewTouchToWebView(event: MotionEvent): Boolean {
        // The overlay is translated by -scrollY, so its local y equals page y plus scrollY;
        // subtracting scrollY maps the event back to web view coordinates. With scrollY 200, a
        // touch at overlay y 250 reaches the web view at y 50.
        val webEvent = MotionEvent.obtain(event)
        webEvent.offsetLocation(0f, -binding.webOverview.scrollY.toFloat())
        // The copy is recycled even if dispatch throws. The web view's return value tells the
        // touch listener whether the event was consumed.
        return try {
            binding.webOverview.dispatchTouchEvent(webEvent)
        } finally {
            webEvent.recycle()
        }
    }

    /**
     * 请求同步概述页 WebView 内容高度。
     */
    private fun scheduleOverviewContentHeightSync(delayMillis: Long = 0L) {
        // Posts the shared runnable. Several pending posts each run, and only removeCallbacks
        // clears them.
        overviewHandler.postDelayed(overviewContentHeightRunnable, delayMillis)
    }

    /**
     * 按网页内容高度调整概述页笔迹层高度，让笔迹可书写到内容末尾。
     */
    private fun syncOverviewContentHeight() {
        val binding = _binding ?: return
        // Skipped while the overview is hidden, which also stops delayed syncs that fire after the
        // user has left it.
        if (!binding.layoutOverviewContainer.isShown) return
        // The script returns the largest of the body and document scroll and offset heights, in
        // CSS pixels.
        binding.webOverview.evaluateJavascript(
            """
            (function() {
                return Math.max(
                    document.body ? document.body.scrollHeight : 0,
                    document.body ? document.body.offsetHeight : 0,
                    document.documentElement ? document.documentElement.scrollHeight : 0,
                    document.documentElement ? document.documentElement.offsetHeight : 0
                );
            })();
            """.trimIndent()
        ) { rawHeight ->
            val binding = _binding ?: return@evaluateJavascript
            // The callback receives the value JSON-encoded, so whitespace and surrounding quotes
            // are trimmed before parsing; a result that is not a number, such as null, ends the
            // sync.
            val jsHeightCss = rawHeight
                ?.trim()
                ?.trim('"')
                ?.toFloatOrNull()
                ?: return@evaluateJavascript
            // CSS pixels times the view scale give screen pixels: 1200 CSS px at scale 1.5 is 1800
            // px.
            val jsHeightPx = (jsHeightCss * binding.webOverview.scale).toInt()
            val webContentHeightPx = (binding.webOverview.getContentHeight() * binding.webOverview.scale).toInt()
            val stableHeightPx = binding.layoutOverviewContainer.height
            // Takes the largest of the script height, the web view's own content height and the
            // container height, so the overlay is never shorter than the visible area. With 1800,
            // 1750 and 900 px, the overlay becomes 1800 px.
            val contentHeightPx = max(max(jsHeightPx, webContentHeightPx), stableHeightPx)
            if (contentHeightPx <= 0) return@evaluateJavascript
            // Layout params change only when the height differs. A new height triggers a layout
            // pass, which schedules another sync, and this check ends that loop.
            if (binding.overviewHandwritingView.height != contentHeightPx) {
                binding.overviewHandwritingView.layoutParams =
                    binding.overviewHandwritingView.layoutParams.apply {
                        height = contentHeightPx
                    }
                // Reapplies the scroll offset after resizing so the strokes stay aligned with the
                // page.
                binding.overviewHandwritingView.translationY = -binding.webOverview.scrollY.toFloat()
            }
        }
    }

    /**
     * 概述页只允许当前阶段绘制，切走后关闭绘制层并停止接收手写事件。
     */
    private fun bindOverviewHandwritingForStage(stage: LearningStage) {
        val isOverview = stage == LearningStage.OVERVIEW
        binding.overviewHandwritingView.visibility = if (isOverview) View.VISIBLE else View.GONE
        if (isOverview) {
            binding.overviewHandWritingToolView.setHandWritingViews(
                listOf(binding.overviewHandwritingView),
                false
            )
            applyOverviewHandwritingConfig(binding.overviewHandWritingToolView.getHandWritingConfig())
        } else {
            // An empty list detaches the overlay, so tool changes made on other stages no longer
            // reach it.
            binding.overviewHandWritingToolView.setHandWritingViews(emptyList(), false)
        }
    }

    /**
     * 概述页同步操作动作、绘制类型、笔迹颜色和粗细。
     */
    private fun applyOverviewHandwritingConfig(config: HandWritingToolMoreConfig?) {
        binding.overviewHandwritingView.run {
            // Tool index 1 maps to action type 1; anything else, including a null config, maps to
            // 0.
            setActionType(if (config?.selectToolIndex == 1) 1 else 0)
            // A non-null graphics type is applied and takes priority; the line type is used only
            // when the graphics type is null.
            val graphicsTypeApplied = config?.drawGraphicsType?.let { setDrawType(it) }
            if (graphicsTypeApplied == null && config != null) {
                config.drawLineType?.let { setDrawType(it) }
            }
            // A pen color of -1 or null exits only the run block and skips both color calls; the
            // pen size below is still applied.
            val penColor = config?.penColorRes?.takeIf { it != -1 } ?: return@run
            setPenColor(penColor)
            setGeometryPaintColor(penColor)
        }
        val penSize = config?.penSize ?: return
        // A null config, or a size of 0 or less, leaves the current threshold unchanged.
        if (penSize > 0) {
            binding.overviewHandwritingView.setPaintSizeThreshold(penSize)
        }
    }

    /**
     * 延迟保存概述页手写笔迹，连续书写时只执行最后一次保存。
     */
    private fun scheduleOverviewHandwritingNoteSave() {
        // Removing first turns this into a restart, so only the last pen lift in a quick run leads
        // to a save.
        overviewHandler.removeCallbacks(overviewNoteSaveRunnable)
        overviewHandler.postDelayed(overviewNoteSaveRunnable, OVERVIEW_NOTE_SAVE_DELAY_MS)
    }

    /**
     * 按当前概述笔记 key 保存概述页手写笔迹。
     */
    private fun persistOverviewHandwritingNote(): OverviewHandwritingSaveResult? {
        // Works out the key from the current topic at call time, which is why renderTopicStage
        // saves before it switches topics.
        return persistOverviewHandwritingNoteWithKey(overviewNoteKey())
    }

    // 持久化总览笔迹到本地（传入明确的 key）
    private fun persistOverviewHandwritingNoteWithKey(key: String?): OverviewHandwritingSaveResult? {
        // Returns null without saving when the view is gone, the key is blank, there are no
        // strokes, or the presenter's save returns null. Only a successful save updates the stored
        // path.
        val b = _binding ?: return null
        val localKey = key?.takeIf { it.isNotBlank() } ?: return null
        val strokes = b.overviewHandwritingView.strokes.takeIf { it.isNotBlank() } ?: return null
        val saved = (presenter as ExercisePresenter).saveOverviewNoteLocal(requireContext(), localKey, strokes) ?: return null
        overviewNoteState.localPath = saved.path
        return saved
    }

    /**
     * Saves the current strokes first so the hash reflects what is on screen, and falls back to
     * the stored hash when nothing was saved. A note counts as pending only when that hash exists,
     * differs from the baseline, and the presenter also reports that it needs upload.
     */
    private fun hasPendingOverviewNoteUpload(): Boolean {
        val key = overviewNoteKey() ?: return false
        val persisted = persistOverviewHandwritingNoteWithKey(key)
        val localHash = persisted?.hash ?: (presenter as ExercisePresenter).localOverviewNoteHash(requireContext(), key)
        if (localHash.isNullOrBlank()) {
            return false
        }
        if (localHash == overviewNoteState.baselineHash) {
            return false
        }
        return (presenter as ExercisePresenter).overviewNoteNeedsUpload(requireContext(), key, localHash)
    }

    /**
     * True when the active question has an unsaved draft or the overview note differs from what
     * was uploaded.
     */
    fun hasPendingLearningChanges(): Boolean {
        return hasPendingQuestionSave() || hasPendingOverviewNoteUpload()
    }

    /**
     * Saves the question draft first and stops with false if that fails; otherwise the overview
     * upload's result becomes the final result.
     */
    fun savePendingLearningChanges(onComplete: (Boolean) -> Unit) {
        savePendingQuestionIfNeeded { questionSaved ->
            if (!questionSaved) {
                onComplete(false)
                return@savePendingQuestionIfNeeded
            }
            uploadPendingOverviewNote { overviewSaved ->
                onComplete(overviewSaved)
            }
        }
    }

    /**
     * Uploads only the overview note and leaves question drafts untouched.
     */
    fun savePendingOverviewHandwriting(onComplete: (Boolean) -> Unit) {
        uploadPendingOverviewNote(onComplete)
    }

    /**
     * Drops unsaved work: draft answers, card state, local note changes and all attempt timing.
     * Answers already persisted stay in the cache.
     */
    fun discardPendingLearningChanges() {
        discardPendingQuestionChanges()
        discardPendingOverviewChanges()
        questionTimer.discard()
        questionAttemptTimeMs.clear()
    }

    // 上传待上传的总览笔迹；无需上传时直接回调成功
    internal fun uploadPendingOverviewNote(onComplete: (Boolean) -> Unit) {
        val key = overviewNoteKey()
        val saved = persistOverviewHandwritingNoteWithKey(key)
        // The path comes from a fresh save, then the remembered path, then the presenter's stored
        // path. The hash comes from the fresh save, then the presenter's stored hash.
        val path = saved?.path ?: overviewNoteState.localPath ?: key?.let {
            (presenter as ExercisePresenter).localOverviewNotePath(requireContext(), it)
        }
        var hash = saved?.hash
        if (hash == null) {
            hash = key?.let { (presenter as ExercisePresenter).localOverviewNoteHash(requireContext(), it) }
        }

        // A missing path, key or hash, or a note the presenter says needs no upload, counts as
        // success without a network call.
        if (path.isNullOrBlank() || key == null || hash.isNullOrBlank() || !(presenter as ExercisePresenter).overviewNoteNeedsUpload(requireContext(), key, hash)) {
            onComplete(true)
            return
        }

        (presenter as ExercisePresenter).uploadOverviewNote(
            requireContext(),
            userId(),
            sessionId(),
            key,
            path,
            hash,
            onComplete
        )
    }

    private fun hasPendingQuestionSave(): Boolean {
        // Only question stages can hold an unsaved question draft.
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            return false
        }
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        val item = target?.sourceItem ?: return false
        // Scene 4 is treated as submitted throughout this file, so nothing is left to save.
        if (target.question.sceneType == 4) {
            return false
        }
        val cached = localAnswerCache[item.questionId]
        // A cached answer that isPersistedAnswer accepts is already stored on the server.
        if (cached != null && isPersistedAnswer(cached)) {
            return false
        }
        // A question without any trace has nothing to save.
        if (!VariantAnswerCardResolver.hasAnyTrace(target.question)) {
            return false
        }
        // Stem handwriting that exactly matches the saved note, with an empty answer area, is
        // already stored.
        if (isStemHandwritingAlreadySaved(target)) {
            return false
        }
        return true
    }

    /**
     * Submits the active question under its current scene type rather than 4, so the draft is
     * stored without being marked submitted.
     */
    private fun savePendingQuestionIfNeeded(onComplete: (Boolean) -> Unit) {
        if (!hasPendingQuestionSave()) {
            onComplete(true)
            return
        }
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        if (target == null || target.sourceItem == null) {
            onComplete(true)
            return
        }
        val collectedQuestion = target.questionView.getQuestion()
        // Stashes the open stretch before reading the total. An accumulated 65 400 ms becomes 65
        // seconds, because integer division drops the remainder.
        val timerQuestionId = resolveTimerQuestionId(target)
        stashActiveQuestionTime(target)
        val timeSecond = questionAttemptTimeMs[timerQuestionId]?.div(1000)?.toInt() ?: 0
        submitCollectedAnswer(
            target = target,
            collectedQuestion = collectedQuestion,
            targetSceneType = collectedQuestion.sceneType,
            attemptTotalSeconds = timeSecond,
            onSuccess = {
                completeQuestionTimeSubmission(timerQuestionId)
                settleCurrentAnswerCardItem()
                onComplete(true)
            },
            onFailure = {
                resumeQuestionAttempt(timerQuestionId)
                onComplete(false)
            }
        )
    }

    /**
     * Keeps only answers that isPersistedAnswer accepts and clears the card list, so the next
     * variant render rebuilds the cards from scratch.
     */
    private fun discardPendingQuestionChanges() {
        localAnswerCache.entries.removeAll { (_, answer) -> !isPersistedAnswer(answer) }
        variantAnswerCardItems.clear()
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = null
    }

    /**
     * Lets the presenter drop local note changes, then reloads the path and hash as the new
     * baseline. Clearing restoredKey makes the next overview render read the note again.
     */
    private fun discardPendingOverviewChanges() {
        val key = overviewNoteKey() ?: return
        (presenter as ExercisePresenter).discardOverviewNoteLocalChanges(requireContext(), key)
        overviewNoteState.localPath = (presenter as ExercisePresenter).localOverviewNotePath(requireContext(), key)
        overviewNoteState.baselineHash = (presenter as ExercisePresenter).localOverviewNoteHash(requireContext(), key)
        overviewNoteState.restoredKey = null
    }

    /**
     * An answer counts as persisted when it has a self-check or system result. Otherwise every
     * payload in its map must be at scene 4, or, when there is no map, the single payload must be.
     * An answer with no payload at all is not persisted.
     */
    private fun isPersistedAnswer(answer: AnswerSummaryResponse): Boolean {
        if (!answer.selfCheckResult.isNullOrBlank() || !answer.systemResult.isNullOrBlank()) {
            return true
        }
        val payloadMap = TopicTrainingAnswerPayloadMapper.resolvePayloadMap(answer.answerContent)
        if (payloadMap.isNotEmpty()) {
            return payloadMap.values.all { it.payload.sceneType == 4 }
        }
        return TopicTrainingAnswerPayloadMapper
            .resolvePayloadForQuestion(answer.answerContent, null)
            ?.sceneType == 4
    }

    /**
     * Restores the overview note once per key. It tries a local file first, then the topic's note
     * URL, its inline content and a cached remote URL, in that order.
     */
    private fun restoreOverviewHandwritingNote() {
        val key = overviewNoteKey() ?: return
        // 如果已在当前 key 下恢复过，避免重复 setStrokes / 重复 IO
        if (overviewNoteState.restoredKey == key) return
        // Marked before loading, so a key that has no note is not tried again until restoredKey is
        // cleared.
        overviewNoteState.restoredKey = key
        val local = (presenter as ExercisePresenter).readLocalOverviewNoteStroke(requireContext(), key)
        // A local note becomes the baseline, so restoring it alone does not count as a pending
        // upload.
        if (local != null) {
            applyOverviewHandwritingStroke(local)
            overviewNoteState.localPath = (presenter as ExercisePresenter).localOverviewNotePath(requireContext(), key)
            overviewNoteState.baselineHash = (presenter as ExercisePresenter).localOverviewNoteHash(requireContext(), key)
            return
        }
        val remote = currentTopicDetail?.overviewNoteUrl
            ?: currentTopicDetail?.overviewNoteContent
            ?: (presenter as ExercisePresenter).cachedOverviewNoteRemoteUrl(requireContext(), key)
        if (remote.isNullOrBlank()) return
        // 以 http 开头时下载远端笔迹，否则按内联笔迹解析
        if (remote.startsWith("http")) {
            (presenter as ExercisePresenter).loadRemoteOverviewNoteStroke(remote) { stroke ->
                activity?.runOnUiThread {
                    // Applied on the UI thread. A null stroke, or a missing activity, leaves the
                    // overlay as it was.
                    if (stroke != null) {
                        applyOverviewHandwritingStroke(stroke)
                        // 远端恢复走本地持久化链路，写入方式与手写保存一致
                        val saved = (presenter as ExercisePresenter).saveOverviewNoteLocal(requireContext(), key, stroke)
                        // The downloaded note's saved hash becomes the baseline, so an unchanged
                        // note is not uploaded again.
                        overviewNoteState.localPath = saved?.path
                        overviewNoteState.baselineHash = saved?.hash
                    }
                }
            }
        } else {
            (presenter as ExercisePresenter).parseOverviewNoteInlineStroke(remote)?.let { stroke ->
                applyOverviewHandwritingStroke(stroke)
                // Inline content follows the same steps: apply it, save it locally, and use the
                // saved hash as the baseline.
                val saved = (presenter as ExercisePresenter).saveOverviewNoteLocal(requireContext(), key, stroke)
                overviewNoteState.localPath = saved?.path
                overviewNoteState.baselineHash = saved?.hash
            }
        }
    }

    private fun applyOverviewHandwritingStroke(stroke: String) {
        // AppMethodBeat.i and o bracket method tracing with a matching id. Every exit path,
        // including early returns and the posted task, calls o with the same id so each pair is
        // closed.
        AppMethodBeat.i(1088)
        val binding = _binding ?: run {
            AppMethodBeat.o(1088)
            return
        }
        // Posted so the strokes are drawn after pending layout work. The binding is checked again
        // inside, because the view can be destroyed in between.
        binding.webOverview.post {
            AppMethodBeat.i(1203)
            val activeBinding = _binding ?: run {
                AppMethodBeat.o(1203)
                return@post
            }
            activeBinding.overviewHandwritingView.restoreToImage(stroke)
            activeBinding.overviewHandwritingView.translationY =
                -activeBinding.webOverview.scrollY.toFloat()
            AppMethodBeat.o(1203)
        }
        AppMethodBeat.o(1088)
    }

    /**
     * Null while no topic is shown. Otherwise the presenter builds the key from the user id,
     * session id and catalog id.
     */
    private fun overviewNoteKey(): String? {
        AppMethodBeat.i(1089)
        val detail = currentTopicDetail ?: run {
            AppMethodBeat.o(1089)
            return null
        }
        val key = (presenter as ExercisePresenter).overviewNoteKey(
            userId = userId(),
            sessionId = sessionId(),
            catalogId = detail.catalogId
        )
        AppMethodBeat.o(1089)
        return key
    }

    /**
     * Saves a screenshot bitmap through the presenter and returns the path the presenter gives
     * back, which may be null.
     */
    fun saveContextTipsScreenshot(bitmap: Bitmap): String? {
        AppMethodBeat.i(1090)
        val path = (presenter as ExercisePresenter).saveContextTipsScreenshot(requireContext(), bitmap)
        AppMethodBeat.o(1090)
        return path
    }

    /**
     * Saves strokes, pauses both stage timers and settles learning time, so the stretch so far is
     * reported before the screen goes to the background.
     */
    override fun onPause() {
        AppMethodBeat.i(1091)
        super.onPause()
        persistOverviewHandwritingNote()
        overviewTimer.pause()
        questionTimer.pause()
        settleQuestionLearningTime("页面进入后台")
        AppMethodBeat.o(1091)
    }

    /**
     * Resumes the overview timer only if the overview was showing. The attempt timer and the
     * learning timer start only from IDLE, so these calls act when nothing was paused, for example
     * after onPause settled the learning timer.
     */
    override fun onResume() {
        AppMethodBeat.i(1092)
        super.onResume()
        if (overviewWasShown) {
            overviewTimer.resume()
        }
        questionTimer.resume()
        startQuestionTimerForActiveQuestion("页面回到前台，继续作答计时")
        startQuestionLearningTimerForActiveQuestion()
        AppMethodBeat.o(1092)
    }

    /**
     * Each listener reports the click to Sensors analytics after handling it. Tab clicks go
     * straight to renderStage, except the report tab, which goes through the activity with an
     * empty completion callback.
     */
    private fun initListener() {
        AppMethodBeat.i(1093)
        binding.tabOverview.setOnClickListener {
            AppMethodBeat.i(1204)
            renderStage(LearningStage.OVERVIEW)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1204)
        }
        binding.tabExample.setOnClickListener {
            AppMethodBeat.i(1205)
            renderStage(LearningStage.EXAMPLE)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1205)
        }
        binding.tabVariant.setOnClickListener {
            AppMethodBeat.i(1206)
            renderStage(LearningStage.VARIANT)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1206)
        }
        binding.tabReport.setOnClickListener {
            AppMethodBeat.i(1207)
            (activity as? TopicTrainingActivity)?.openLearningStage(
                LearningStage.REPORT,
                { }
            )
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1207)
        }
        binding.btnGetContextTips.setOnClickListener {
            AppMethodBeat.i(1208)
            (activity as? TopicTrainingActivity)?.startContextTipsSelection()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1208)
        }
        binding.tvSolutionStep.setOnClickListener {
            AppMethodBeat.i(1209)
            clickSolutionStep = true
            // The active explanation index selects from currentExampleQuestions. An index out of
            // range yields no question and the no-explanation toast.
            val activeExplainIndex = binding.topicTrainingQuestionView.getActiveExplainIndex()
            val activeQuestion = currentExampleQuestions.getOrNull(activeExplainIndex)
            val explainContent = activeQuestion?.explainContent.orEmpty()
            if (explainContent.isEmpty()) {
                Toast.makeText(
                    context,
                    getString(R.string.topic_training_solution_no_explain),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                (presenter as ExercisePresenter).markSolutionViewed(
                    userId = userId(),
                    sessionId = sessionId(),
                    questionId = activeQuestion?.questionId.orEmpty()
                )
                // The view is recorded with the presenter before the panel opens. An empty lecture
                // URL just leaves out the video card.
                showSolutionStepPanel(
                    explainContent = explainContent,
                    lectureUrl = activeQuestion?.lectureUrl.orEmpty(),
                    resourceType = activeQuestion?.resourceType ?: 0
                )
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1209)
        }
        binding.btnCollapseSolution.setOnClickListener {
            AppMethodBeat.i(1210)
            hideSolutionStepPanel()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1210)
        }
        // What the submit button does depends on the active question, so handleQuestionAction
        // picks submit, proofread or redo.
        binding.tvSubmit.setOnClickListener {
            AppMethodBeat.i(1211)
            handleQuestionAction()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1211)
        }
        binding.btnPrevVariant.setOnClickListener {
            AppMethodBeat.i(1212)
            navigateVariant(-1)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1212)
        }
        binding.btnNextVariant.setOnClickListener {
            AppMethodBeat.i(1213)
            navigateVariant(1)
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1213)
        }
        // Tapping the stage title builds the current question context.
        binding.tvStageTitle.setOnClickListener {
            AppMethodBeat.i(1214)
            getCurrentQuestionContext()
            SensorsDataAutoTrackHelper.trackViewOnClick(it)
            AppMethodBeat.o(1214)
        }
        AppMethodBeat.o(1093)
    }

    /**
     * REPORT has no panel in this fragment. It settles question time and, if the overview timer
     * yields seconds, reports them and opens the report dialog only after that report succeeds.
     * Any other stage settles timers and the answer card, then switches panels and renders.
     */
    private fun renderStage(stage: LearningStage) {
        AppMethodBeat.i(1094)
        if (stage == LearningStage.REPORT) {
            settleActiveQuestionTime("结束练习")
            // Stopping here ends the overview stretch. A result of 0 seconds skips the report and
            // opens the dialog at once.
            val overviewSeconds = overviewTimer.stopAndGetSeconds()
            if (overviewSeconds > 0) {
                reportOverviewTime(overviewSeconds) { success ->
                    AppMethodBeat.i(1256)
                    if (success) {
                        showTopicTrainingReportDialog()
                    } else {
                        Toast.makeText(context?.applicationContext, "耗时上报失败", Toast.LENGTH_LONG).show()
                    }
                    AppMethodBeat.o(1256)
                }
                AppMethodBeat.o(1094)
                return
            }
            showTopicTrainingReportDialog()
            AppMethodBeat.o(1094)
            return
        }

        // Leaving VARIANT settles the current card before currentStage changes, while the variant
        // question is still rendered.
        if (currentStage == LearningStage.VARIANT && stage != LearningStage.VARIANT) {
            settleCurrentAnswerCardItem()
        }
        // 切换到其他学习模块时结算学习时长并暂存当前题目用时。
        if (stage != currentStage) {
            settleQuestionLearningTime("切换学习模块")
            stashActiveQuestionTime()
        }
        // Set before the panels and renderers run, because renderQuestionStage, showQtQuestions
        // and the refresh methods all read it.
        currentStage = stage

        if (stage == LearningStage.OVERVIEW) {
            // Re-rendering the overview discards any attempt stretch still open. On a real stage
            // change, stashActiveQuestionTime has already moved it into the totals and left the
            // timer idle.
            if (questionTimer.state != StageTimer.State.IDLE) {
                Log.d(STAGE_TIMER_TAG, "切回概要，丢弃做题计时")
                questionTimer.discard()
            }
        }

        // 折叠解题步骤面板
        binding.layoutSolutionStepPanel.animate().cancel()
        // Collapses the solution panel at once, cancelling any slide in progress, so no stage
        // starts with it open.
        binding.layoutSolutionStepPanel.translationY = 0f
        binding.layoutSolutionStepPanel.visibility = View.GONE

        binding.tvStageTitle.text = getString(stage.titleRes)
        updateTabStyles(stage)

        binding.webOverview.visibility = if (stage == LearningStage.OVERVIEW) View.VISIBLE else View.GONE
        binding.layoutOverviewContainer.visibility = if (stage == LearningStage.OVERVIEW) View.VISIBLE else View.GONE
        // The toolbar also shows on the overview, where refreshQuestionToolbar limits it to the
        // overview pen tool.
        binding.layoutQuestionToolbar.visibility = if (
            stage == LearningStage.OVERVIEW ||
            stage == LearningStage.EXAMPLE ||
            stage == LearningStage.VARIANT
        ) View.VISIBLE else View.GONE
        binding.layoutQuestionStage.visibility = if (stage == LearningStage.EXAMPLE || stage == LearningStage.VARIANT) View.VISIBLE else View.GONE
        bindOverviewHandwritingForStage(stage)

        when (stage) {
            LearningStage.OVERVIEW -> renderOverview()
            LearningStage.EXAMPLE -> renderQuestionStage(stage)
            LearningStage.VARIANT -> renderQuestionStage(stage)
            else -> Unit
        }
        // Question stages refresh the submit button later, from showQtQuestions, once their
        // questions are bound.
        if (stage == LearningStage.OVERVIEW) {
            refreshSubmitButton()
        }
        refreshQuestionToolbar()
        AppMethodBeat.o(1094)
    }

    /**
     * 仅在 Fragment 已 resume、当前为例题/变式、激活题目带有来源题卡且处于作答状态，
     * 并且作答计时器空闲时才开始作答计时。
     */
    private fun startQuestionTimerForActiveQuestion(logMessage: String) {
        AppMethodBeat.i(1095)
        if (!isResumed || questionTimer.state != StageTimer.State.IDLE) {
            AppMethodBeat.o(1095)
            return
        }
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            AppMethodBeat.o(1095)
            return
        }
        val activeTarget = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        if (activeTarget?.sourceItem == null) {
            AppMethodBeat.o(1095)
            return
        }
        // 仅作答状态（sceneType == 1）计时
        if (activeTarget.question.sceneType != 1) {
            AppMethodBeat.o(1095)
            return
        }
        // Seeding before start makes the first stash add to the saved total instead of starting
        // from zero.
        seedQuestionAttemptTime(activeTarget)
        questionTimer.start()
        Log.d(STAGE_TIMER_TAG, logMessage)
        AppMethodBeat.o(1095)
    }

    /**
     * 本轮学习时长：例题/变式中的已激活题目开始计时。
     * 离开前台、切换学习模块或结束练习时结算。
     */
    private fun startQuestionLearningTimerForActiveQuestion() {
        AppMethodBeat.i(1096)
        if (!isResumed) {
            AppMethodBeat.o(1096)
            return
        }
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            AppMethodBeat.o(1096)
            return
        }
        if (questionLearningTimer.state != StageTimer.State.IDLE) {
            AppMethodBeat.o(1096)
            return
        }
        val activeTarget = _binding?.topicTrainingQuestionView?.getActiveQuestionTarget()
            ?: run {
                AppMethodBeat.o(1096)
                return
            }
        // Composite children are timed under their parent's id.
        val questionId = resolveTimerQuestionId(activeTarget)
        val questionType = TopicTrainingQuestionType.fromStage(currentStage)
        // A blank id or type leaves nothing to report against, so the timer is not started.
        if (questionId.isBlank() || questionType.isBlank()) {
            AppMethodBeat.o(1096)
            return
        }
        learningTimerQuestionId = questionId
        learningTimerQuestionType = questionType
        questionLearningTimer.start()
        AppMethodBeat.o(1096)
    }

    /** 结算学习时长增量并上报，同时清空记录的题目信息。 */
    private fun settleQuestionLearningTime(reason: String) {
        AppMethodBeat.i(1097)
        if (questionLearningTimer.state == StageTimer.State.IDLE) {
            AppMethodBeat.o(1097)
            return
        }
        // The captured id and type are cleared even when nothing is reported, so the next start
        // records the new question.
        val seconds = questionLearningTimer.stopAndGetSeconds()
        val questionId = learningTimerQuestionId
        val questionType = learningTimerQuestionType
        learningTimerQuestionId = ""
        learningTimerQuestionType = ""
        // Stretches of 0 seconds are not sent.
        if (seconds <= 0 || questionId.isBlank() || questionType.isBlank()) {
            AppMethodBeat.o(1097)
            return
        }
        Log.d(STAGE_TIMER_TAG, "$reason，学习时长增量 ${seconds}s，question_id=$questionId")
        timerModel.reportQuestionLearningTime(
            userId = userId(),
            sessionId = sessionId(),
            questionId = questionId,
            questionType = questionType,
            timeDeltaSeconds = seconds
        )
        AppMethodBeat.o(1097)
    }

    /**
     * 结算学习时长；例题/变式的作答计时进行中时，暂存当前激活题目的用时。
     */
    fun settleActiveQuestionTime(reason: String) {
        AppMethodBeat.i(1098)
        settleQuestionLearningTime(reason)
        if (currentStage != LearningStage.EXAMPLE && currentStage != LearningStage.VARIANT) {
            AppMethodBeat.o(1098)
            return
        }
        if (questionTimer.state == StageTimer.State.IDLE) {
            AppMethodBeat.o(1098)
            return
        }
        val activeTarget = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        val questionId = resolveTimerQuestionId(activeTarget)
        // Moves the open stretch into questionAttemptTimeMs without submitting anything.
        val stashedMs = stashActiveQuestionTime(activeTarget)
        Log.d(STAGE_TIMER_TAG, "$reason，题目用时暂存 ${stashedMs}ms，question_id=$questionId")
        AppMethodBeat.o(1098)
    }

    fun renderTopicStage(stage: LearningStage, detail: TopicDetailItemResponse) {
        AppMethodBeat.i(1099)
        // Strokes are saved before currentTopicDetail changes, because the note key is derived
        // from it and would otherwise point at the new topic.
        persistOverviewHandwritingNote()
        val detailKey = buildTopicSessionKey(detail)
        // The same session, book and catalog keeps all state; any difference resets timers, caches
        // and note state.
        val topicChanged = currentTopicSessionKey != detailKey
        currentTopicDetail = detail
        if (topicChanged) {
            currentTopicSessionKey = detailKey
            resetTopicSessionState()
        }
        // Applied after the reset so the restored drafts are not wiped, and before rendering so
        // the first render shows them.
        applyPendingForcedDraftIfNeeded(detail)
        renderStage(stage)
        AppMethodBeat.o(1099)
    }

    /** 清空当前章节快照与会话状态。 */
    fun clearTopicSessionSnapshot() {
        // Forgets the topic and its key, so the next renderTopicStage always counts as a topic
        // change.
        AppMethodBeat.i(1100)
        currentTopicDetail = null
        currentTopicSessionKey = null
        resetTopicSessionState()
        AppMethodBeat.o(1100)
    }

    /**
     * 返回当前学习阶段。
     */
    fun currentLearningStage(): LearningStage? = currentStage

    /**
     * 设置待套用的强制草稿快照。
     */
    fun setPendingForcedDraft(snapshot: TopicTrainingForcedDraftSnapshot?) {
        pendingForcedDraftSnapshot = snapshot
    }

    /**
     * Without a view, the snapshot comes from the cache alone. With a view on a question stage,
     * the rendered canvases are written to the cache first. Returns null when the cache is empty,
     * and toMap copies the cache so later edits do not change the snapshot.
     */
    fun buildForcedExerciseDraft(): ExerciseDraftSnapshot? {
        if (_binding == null) {
            return if (localAnswerCache.isEmpty()) {
                null
            } else {
                ExerciseDraftSnapshot(
                    answerCache = localAnswerCache.toMap(),
                    currentVariantIndex = currentVariantIndex,
                    currentAnswerCardIndex = currentAnswerCardIndex,
                    pendingCompositeChildIndex = pendingCompositeChildIndex
                )
            }
        }

        // OVERVIEW 阶段不抓 question snapshot。
        // 只有用户身处例题或变式页面时，才把当前画布内容缓存到本地。
        if (currentStage == LearningStage.EXAMPLE || currentStage == LearningStage.VARIANT) {
            cacheRenderedQuestionGroupLocally()
        }
        return if (localAnswerCache.isEmpty()) {
            null
        } else {
            ExerciseDraftSnapshot(
                answerCache = localAnswerCache.toMap(),
                currentVariantIndex = currentVariantIndex,
                currentAnswerCardIndex = currentAnswerCardIndex,
                pendingCompositeChildIndex = pendingCompositeChildIndex
            )
        }
    }

    /**
     * Saves the strokes, then prefers the presenter's stored copy and falls back to the live
     * overlay strokes; any exception leaves the content null. Returns null only when both the key
     * and the content are blank.
     */
    fun buildForcedOverviewDraft(): OverviewDraftSnapshot? {
        val noteKey = overviewNoteKey()
        val strokeContent = runCatching {
            persistOverviewHandwritingNoteWithKey(noteKey)
            noteKey
                ?.let { (presenter as ExercisePresenter).readLocalOverviewNoteStroke(requireContext(), it) }
                ?: _binding?.overviewHandwritingView?.getStrokes()
        }.getOrNull()
        return if (noteKey.isNullOrBlank() && strokeContent.isNullOrBlank()) {
            null
        } else {
            OverviewDraftSnapshot(noteKey, strokeContent)
        }
    }

    private fun resetTopicSessionState() {
        // Settled first, while learningTimerQuestionId and its type still name the outgoing
        // question; they are cleared further down.
        settleQuestionLearningTime("切换专题")
        clickSolutionStep = false
        currentStage = LearningStage.defaultStage()
        currentQuestionType = ""
        isSubmittingQuestion = false
        hasNewQuestionRecordSinceTopicEntry = false
        currentVariantIndex = 0
        currentExampleQuestions = emptyList()
        localAnswerCache.clear()
        variantAnswerCardItems.clear()
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = null
        questionTimer.discard()
        questionLearningTimer.discard()
        questionAttemptTimeMs.clear()
        learningTimerQuestionId = ""
        learningTimerQuestionType = ""
        overviewNoteState.resetForNewTopic()
        // Clears the overlay and releases the question view so the new topic starts blank.
        _binding?.overviewHandwritingView?.clear()
        _binding?.topicTrainingQuestionView?.release()
    }

    private fun applyPendingForcedDraftIfNeeded(detail: TopicDetailItemResponse) {
        val snapshot = pendingForcedDraftSnapshot ?: return
        // A snapshot for another book or catalog is left pending rather than cleared, so it can
        // still apply to a later matching topic.
        if (snapshot.bookId != detail.bookId || snapshot.catalogId != detail.catalogId) return

        // The exercise draft replaces the whole cache and restores the variant, card and composite
        // positions.
        snapshot.exerciseDraft?.let { draft ->
            localAnswerCache.clear()
            localAnswerCache.putAll(draft.answerCache)
            currentVariantIndex = draft.currentVariantIndex
            currentAnswerCardIndex = draft.currentAnswerCardIndex
            pendingCompositeChildIndex = draft.pendingCompositeChildIndex
        }
        // The overview draft is written under the current note key, and restoredKey is cleared so
        // the next overview render reads it back from local storage.
        snapshot.overviewDraft?.let { draft ->
            val noteKey = overviewNoteKey()
            val strokeContent = draft.strokeInlineContent
            if (!noteKey.isNullOrBlank() && !strokeContent.isNullOrBlank()) {
                (presenter as ExercisePresenter).saveOverviewNoteLocal(requireContext(), noteKey, strokeContent)
                overviewNoteState.restoredKey = null
            }
        }
        pendingForcedDraftSnapshot = null
    }

    /**
     * Uses the same session#book#catalog format that matchesTopicSession rebuilds for its
     * comparison.
     */
    private fun buildTopicSessionKey(detail: TopicDetailItemResponse): String =
        listOf(sessionId().toString(), detail.bookId, detail.catalogId).joinToString("#")

    private fun applyLocalCache(items: List<TopicQuestionItemResponse>): List<TopicQuestionItemResponse> {
        // 已经写入本地缓存的答题记录（含空草稿）需要优先恢复，保证切题/变式间能回显。
        if (localAnswerCache.isEmpty()) return items
        // A cached entry replaces the item's answer as a whole; items without an entry keep the
        // server answer.
        return items.map { item ->
            val cached = localAnswerCache[item.questionId]
            if (cached != null) {
                item.copy(answer = cached)
            } else {
                item
            }
        }
    }

    /**
     * Writes every rendered row, parent and children, into the cache as a draft. Rows without a
     * question id are skipped. An untouched question still in scene 1 has its entry removed, so
     * leaving a question untouched does not leave an empty draft behind.
     */
    private fun cacheRenderedQuestionGroupLocally() {
        val renderedTargets = binding.topicTrainingQuestionView.getRenderedQuestionTargets()
        if (renderedTargets.isEmpty()) return
        renderedTargets.forEach { target ->
            val question = target.first
            val source = target.second
            val questionId = source?.questionId.orEmpty()
            if (questionId.isBlank()) return@forEach
            if (!VariantAnswerCardResolver.hasAnyTrace(question) && question.sceneType == 1) {
                localAnswerCache.remove(questionId)
                return@forEach
            }
            // Payloads are serialized with the question's current scene type, so a checked
            // question keeps its scene in the draft.
            val payloads = TopicTrainingAnswerPayloadMapper.collect(question)
            val submitAnswer = TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
                payloads,
                question.sceneType
            )
            // Copying the existing summary keeps its other fields. Only answerContent and
            // noteContent are replaced.
            val existing = localAnswerCache[questionId] ?: AnswerSummaryResponse()
            localAnswerCache[questionId] = existing.copy(
                answerContent = submitAnswer,
                noteContent = payloads.stemData?.stuReply
            )
        }
    }

    /**
     * True only when the stem has handwriting, the answer area has no trace at all, and the saved
     * note exactly equals that handwriting. The saved note is read from the local cache first,
     * then from the server answer.
     */
    private fun isStemHandwritingAlreadySaved(target: TopicTrainingActiveQuestionTarget): Boolean {
        val questionEntity = target.question.qtQuestionEntity ?: return false
        val stuReply = questionEntity.stemData?.stuReply?.takeIf { it.isNotBlank() } ?: return false
        if (hasAnswerAreaTrace(questionEntity)) return false

        val answerSummary = localAnswerCache[target.sourceItem?.questionId.orEmpty()]
            ?: target.sourceItem?.answer
        val savedNoteContent = answerSummary?.noteContent?.takeIf { it.isNotBlank() } ?: return false
        return stuReply == savedNoteContent
    }

    /**
     * Any sub-answer with a reply, a cached bitmap path, revise data, a photo reply, or a
     * sectionIndex other than -1 counts as a trace in the answer area.
     */
    private fun hasAnswerAreaTrace(questionEntity: QTQuestionEntity): Boolean {
        val resultDataSparse = questionEntity.resultDataSparse ?: return false
        for (i in 0 until resultDataSparse.size()) {
            val resultEntity = resultDataSparse[resultDataSparse.keyAt(i)] ?: continue
            if (!resultEntity.stuReply.isNullOrBlank()) return true
            if (!resultEntity.stuReplyCachedBitmapPath.isNullOrBlank()) return true
            if (!resultEntity.stuReviseData.isNullOrBlank()) return true
            if (!resultEntity.photoStuReply.isNullOrEmpty()) return true
            if (resultEntity.sectionIndex != -1) return true
        }
        return false
    }

    /**
     * Hides the question view, cancels pending height syncs and scrolls to the top before loading,
     * so the overlay starts at offset 0.
     */
    private fun renderOverview() {
        binding.topicTrainingQuestionView.visibility = View.GONE
        refreshSubmitButton()
        overviewHandler.removeCallbacks(overviewContentHeightRunnable)
        binding.webOverview.scrollTo(0, 0)
        binding.overviewHandwritingView.translationY = 0f
        // After layout, the overlay is first sized to the container, at least 1 px because the
        // height reads 0 before layout, then grown to the content by syncOverviewContentHeight.
        // The note is restored once the overlay is sized.
        binding.webOverview.post {
            val currentBinding = _binding ?: return@post
            val overlay = currentBinding.overviewHandwritingView
            val layoutParams = overlay.layoutParams
            layoutParams.height = currentBinding.layoutOverviewContainer.height.coerceAtLeast(1)
            overlay.layoutParams = layoutParams
            syncOverviewContentHeight()
            restoreOverviewHandwritingNote()
        }
        // Empty catalog detail still loads, as an empty page that carries the selection script.
        val html = buildOverviewHtml()
        binding.webOverview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        // Sensors Web 混合埋点
        SensorsDataAutoTrackHelper.loadDataWithBaseURL2(
            binding.webOverview,
            null,
            html,
            "text/html",
            "UTF-8",
            null
        )
        
        // 下一次布局完成后延迟重新注入JavaScript监听器
        binding.webOverview.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            // Removes itself on the first layout pass, so the delayed reinjection runs once per
            // overview render.
            override fun onGlobalLayout() {
                binding.webOverview.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // 延迟重新注入JavaScript
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    Log.d(TAG, "WebView加载完成，重新注入JavaScript")
                    setupWebViewSelectionListener()
                }, 500) // 延迟500毫秒
            }
        })
    }

    private fun renderQuestionStage(stage: LearningStage) {
        // Variants show the answer card and navigation buttons; examples show the solution-step
        // button.
        binding.scrollVariantAnswerCard.visibility = if (stage == LearningStage.VARIANT) View.VISIBLE else View.GONE
        binding.tvSolutionStep.visibility = if (stage == LearningStage.EXAMPLE) View.VISIBLE else View.GONE
        binding.tvQuestionPlaceholder.visibility = View.GONE
        binding.topicTrainingQuestionView.visibility = View.VISIBLE
        // Splits the topic's questions into the example list and the variant groups on every
        // render.
        val groups = TopicTrainingQuestionMapper.splitQuestions(currentTopicDetail?.questions)
        if (stage == LearningStage.VARIANT) {
            ensureVariantAnswerCardItems(groups)
            // With 3 variants, index 0 dims the previous button to 0.35 and index 2 dims the next
            // button. With no variants the count is treated as 1, so both buttons are dimmed.
            val variantTotal = groups.variants.size.coerceAtLeast(1)
            binding.btnPrevVariant.visibility = View.VISIBLE
            binding.btnNextVariant.visibility = View.VISIBLE
            binding.btnPrevVariant.alpha = if (currentVariantIndex > 0) 1f else 0.35f
            binding.btnNextVariant.alpha = if (currentVariantIndex >= variantTotal - 1) 0.35f else 1f
            renderVariantAnswerCard()
        } else {
            binding.btnPrevVariant.visibility = View.GONE
            binding.btnNextVariant.visibility = View.GONE
        }
        // Both branches pass through applyLocalCache below, so cached drafts replace server
        // answers before the presenter converts the items.
        val questions = if (stage == LearningStage.EXAMPLE) {
            // The example list is stored for the solution-step lookup by index.
            currentExampleQuestions = groups.example
            groups.example
        } else {
            // An index past the last group gives an empty list, which showQtQuestions shows as the
            // placeholder.
            groups.variants.getOrNull(currentVariantIndex).orEmpty()
        }
        (presenter as ExercisePresenter).prepareQtQuestions(applyLocalCache(questions))
    }

    /**
     * Cards are built from cache-overlaid groups. The list is replaced only when the count or the
     * id order differs, so existing card statuses are kept while the questions stay the same.
     */
    private fun ensureVariantAnswerCardItems(groups: TopicQuestionGroups) {
        val cardItems = VariantAnswerCardResolver.flattenVariantQuestions(
            groups.variants.map { applyLocalCache(it) }
        )
        if (variantAnswerCardItems.size != cardItems.size ||
            variantAnswerCardItems.map { it.questionId } != cardItems.map { it.questionId }
        ) {
            variantAnswerCardItems = cardItems.toMutableList()
        }
    }

    /**
     * With cards [(v0,a),(v0,b),(v1,c)]: variant 0 with id b gives 1, variant 1 with an unknown id
     * gives 2, and a variant with no cards gives -1.
     */
    private fun findAnswerCardIndex(
        variantIndex: Int,
        questionId: String?,
        compositeChildIndex: Int?
    ): Int {
        // A composite question maps to the first card of its variant.
        if (compositeChildIndex != null) {
            return variantAnswerCardItems.indexOfFirst { it.variantIndex == variantIndex }
        }
        // Falls back to the variant's first card when the question id is blank or not found.
        return questionId?.takeIf { it.isNotBlank() }?.let { targetQuestionId ->
            variantAnswerCardItems.indexOfFirst {
                it.variantIndex == variantIndex && it.questionId == targetQuestionId
            }.takeIf { it >= 0 }
        } ?: variantAnswerCardItems.indexOfFirst { it.variantIndex == variantIndex }
    }

    /**
     * Finds the card for the active question, makes it current and lets VariantAnswerCardResolver
     * update it on entry. A child index below 0 means no composite child, and when no card matches
     * nothing changes.
     */
    private fun markCurrentAnswerCardVisited() {
        val currentTarget = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        val compositeChildIndex = binding.topicTrainingQuestionView
            .getCurrentCompositeChildIndex()
            .takeIf { it >= 0 }
        val index = findAnswerCardIndex(
            variantIndex = currentVariantIndex,
            questionId = currentTarget?.sourceItem?.questionId,
            compositeChildIndex = compositeChildIndex
        )
        if (index < 0) return
        currentAnswerCardIndex = index
        variantAnswerCardItems[index] = VariantAnswerCardResolver.syncOnEnter(
            item = variantAnswerCardItems[index],
            question = currentTarget?.question
        )
        renderVariantAnswerCard()
    }

    private fun settleCurrentAnswerCardItem() {
        // The cache is written even when no card is current, so drafts are also kept outside the
        // variant stage.
        cacheRenderedQuestionGroupLocally()
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }

        if (binding.topicTrainingQuestionView.isCurrentCompositeQuestion()) {
            // For a composite question the parent row is dropped, and the card is settled on
            // whether any child has a trace.
            val hasDirtyChild = binding.topicTrainingQuestionView
                .getRenderedQuestionTargets()
                .drop(1)
                .any { VariantAnswerCardResolver.hasAnyTrace(it.first) }
            variantAnswerCardItems[currentAnswerCardIndex] =
                VariantAnswerCardResolver.settleOnLeave(
                    variantAnswerCardItems[currentAnswerCardIndex],
                    hasTrace = hasDirtyChild
                )
            renderVariantAnswerCard()
            return
        }

        // A single question is settled on its own trace; without an active question, null is
        // passed to hasAnyTrace.
        val question = binding.topicTrainingQuestionView.getActiveQuestionTarget()?.question
        variantAnswerCardItems[currentAnswerCardIndex] =
            VariantAnswerCardResolver.settleOnLeave(
                variantAnswerCardItems[currentAnswerCardIndex],
                hasTrace = VariantAnswerCardResolver.hasAnyTrace(question)
            )
        renderVariantAnswerCard()
    }

    /**
     * Derives the card status from the question's result through the resolver.
     */
    private fun markCurrentAnswerCardSubmitted(question: QTQuestion) {
        markCurrentAnswerCardSubmitted(VariantAnswerCardResolver.resolveSubmittedStatus(question))
    }

    private fun markCurrentAnswerCardSubmitted(status: VariantAnswerCardStatus) {
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }
        variantAnswerCardItems[currentAnswerCardIndex] =
            VariantAnswerCardResolver.markSubmitted(
                item = variantAnswerCardItems[currentAnswerCardIndex],
                status = status
            )
        renderVariantAnswerCard()
    }

    /**
     * After proofreading, the card is forced to ANSWERING with a trace, whatever its previous
     * status.
     */
    private fun markCurrentAnswerCardAnswering() {
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }
        val currentItem = variantAnswerCardItems[currentAnswerCardIndex]
        variantAnswerCardItems[currentAnswerCardIndex] = currentItem.copy(
            status = VariantAnswerCardStatus.ANSWERING,
            hasTrace = true
        )
        renderVariantAnswerCard()
    }

    /**
     * Used by redo to drop the card's submitted status.
     */
    private fun clearCurrentAnswerCardSubmitted() {
        if (currentAnswerCardIndex !in variantAnswerCardItems.indices) {
            return
        }
        variantAnswerCardItems[currentAnswerCardIndex] =
            VariantAnswerCardResolver.clearSubmitted(
                variantAnswerCardItems[currentAnswerCardIndex]
            )
        renderVariantAnswerCard()
    }

    /**
     * Rebuilds the card row from scratch and keeps each card's list index for its click handler.
     * Cards that the resolver says should not be displayed are skipped.
     */
    private fun renderVariantAnswerCard() {
        val binding = _binding ?: return
        binding.layoutVariantAnswerCard.removeAllViews()
        variantAnswerCardItems
            .mapIndexedNotNull { index, item ->
                val shouldDisplay = VariantAnswerCardResolver.shouldDisplayStatus(
                    item = item,
                    isCurrent = index == currentAnswerCardIndex
                )
                if (shouldDisplay) {
                    index to item
                } else {
                    null
                }
            }
            .forEach { (index, item) ->
                binding.layoutVariantAnswerCard.addView(createAnswerCardView(item, index))
            }
    }

    /**
     * Builds a 36 dp frame with a 32 dp status icon and 8 dp right spacing. The icon and color use
     * displayStatus, which depends on whether the card is current, while the accessibility label
     * uses the stored status.
     */
    private fun createAnswerCardView(item: VariantAnswerCardItem, index: Int): View {
        val context = binding.root.context
        val size = resources.getDimensionPixelSize(R.dimen.dp_36)
        val iconSize = resources.getDimensionPixelSize(R.dimen.dp_32)
        val spacing = resources.getDimensionPixelSize(R.dimen.dp_8)
        val isCurrent = index == currentAnswerCardIndex
        val displayStatus = VariantAnswerCardResolver.displayStatus(item, isCurrent)
        return FrameLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(size, size).apply {
                rightMargin = spacing
            }
            foreground = ContextCompat.getDrawable(
                context,
                R.drawable.bg_variant_answer_card_unselected
            )
            background = ContextCompat.getDrawable(
                context,
                if (isCurrent) {
                    R.drawable.bg_variant_answer_card_selected
                } else {
                    R.drawable.bg_variant_answer_card_unselected
                }
            )
            contentDescription = getString(
                R.string.topic_training_variant_answer_card_item,
                item.displayIndex,
                labelForAnswerCardStatus(item.status)
            )
            setOnClickListener {
                navigateToAnswerCardItem(index)
            }
            addView(ImageView(context).apply {
                val shouldDisplayStatus =
                    VariantAnswerCardResolver.shouldDisplayStatus(item, isCurrent)
                layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)
                // INVISIBLE rather than GONE, so a hidden icon still keeps the card's size.
                visibility = if (shouldDisplayStatus) View.VISIBLE else View.INVISIBLE
                setImageResource(
                    if (shouldDisplayStatus) {
                        iconForAnswerCardStatus(displayStatus)
                    } else {
                        R.mipmap.ic_unkonwn
                    }
                )
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(colorForAnswerCardStatus(displayStatus))
                }
                scaleType = ImageView.ScaleType.CENTER_INSIDE
            })
        }
    }

    /**
     * Unvisited and skipped share the unknown icon, and partial correctness uses the send-ready
     * icon.
     */
    private fun iconForAnswerCardStatus(status: VariantAnswerCardStatus): Int {
        return when (status) {
            VariantAnswerCardStatus.UNVISITED -> R.mipmap.ic_unkonwn
            VariantAnswerCardStatus.SKIPPED -> R.mipmap.ic_unkonwn
            VariantAnswerCardStatus.ANSWERING -> R.mipmap.ic_write
            VariantAnswerCardStatus.CORRECT -> R.mipmap.ic_correct
            VariantAnswerCardStatus.WRONG -> R.mipmap.ic_wrong
            VariantAnswerCardStatus.PARTIAL_CORRECT -> R.mipmap.ic_send_ready
        }
    }

    /**
     * Unvisited, skipped and answering share one gray; each result has its own color.
     */
    private fun colorForAnswerCardStatus(status: VariantAnswerCardStatus): Int {
        val colorRes = when (status) {
            VariantAnswerCardStatus.UNVISITED -> R.color.color_8b95a1
            VariantAnswerCardStatus.SKIPPED -> R.color.color_8b95a1
            VariantAnswerCardStatus.ANSWERING -> R.color.color_8b95a1
            VariantAnswerCardStatus.CORRECT -> R.color.color_00bc7d
            VariantAnswerCardStatus.WRONG -> R.color.color_f87116
            VariantAnswerCardStatus.PARTIAL_CORRECT -> R.color.color_fa9d00
        }
        return ContextCompat.getColor(binding.root.context, colorRes)
    }

    private fun labelForAnswerCardStatus(status: VariantAnswerCardStatus): String {
        return when (status) {
            VariantAnswerCardStatus.UNVISITED -> getString(R.string.topic_training_variant_answer_card_unvisited)
            VariantAnswerCardStatus.SKIPPED -> getString(R.string.topic_training_variant_answer_card_skipped)
            VariantAnswerCardStatus.ANSWERING -> getString(R.string.topic_training_variant_answer_card_answering)
            VariantAnswerCardStatus.CORRECT -> getString(R.string.topic_training_variant_answer_card_correct)
            VariantAnswerCardStatus.WRONG -> getString(R.string.topic_training_variant_answer_card_wrong)
            VariantAnswerCardStatus.PARTIAL_CORRECT -> getString(R.string.topic_training_variant_answer_card_partial_correct)
        }
    }

    /**
     * Settles the current card, then jumps to the tapped card's variant. The child index is
     * applied once showQtQuestions binds, and setting the index to -1 lets the visit mark find the
     * new card.
     */
    private fun navigateToAnswerCardItem(index: Int) {
        val item = variantAnswerCardItems.getOrNull(index) ?: return
        settleCurrentAnswerCardItem()
        currentVariantIndex = item.variantIndex
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = item.compositeChildIndex
        renderQuestionStage(LearningStage.VARIANT)
    }

    /**
     * Hidden when no question panel is shown or the active question has no source item. Otherwise
     * it is enabled unless a submission is running, and TopicTrainingQuestionFlow chooses its text
     * and style.
     */
    internal fun refreshSubmitButton() {
        if (binding.layoutQuestionStage.visibility != View.VISIBLE) {
            binding.tvSubmit.visibility = View.GONE
            return
        }
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        if (target == null || target.sourceItem == null) {
            binding.tvSubmit.visibility = View.GONE
            return
        }
        binding.tvSubmit.isEnabled = !isSubmittingQuestion
        binding.tvSubmit.alpha = if (isSubmittingQuestion) 0.5f else 1f
        // The action depends on both the scene type and the question's system type. HIDDEN removes
        // the button even while enabled.
        when (
            TopicTrainingQuestionFlow.actionFor(
                sceneType = target.question.sceneType,
                questionSystemType = TopicTrainingQuestionFlow.questionSystemType(target.question)
            )
        ) {
            TopicTrainingQuestionAction.SUBMIT -> {
                binding.tvSubmit.visibility = View.VISIBLE
                applySubmitButtonPrimaryStyle()
                binding.tvSubmit.text = getString(R.string.topic_training_stage_submit)
            }

            TopicTrainingQuestionAction.PROOFREAD -> {
                binding.tvSubmit.visibility = View.VISIBLE
                applySubmitButtonPrimaryStyle()
                binding.tvSubmit.text = getString(R.string.topic_training_stage_proofread)
            }

            TopicTrainingQuestionAction.REDO -> {
                binding.tvSubmit.visibility = View.VISIBLE
                applySubmitButtonToolbarStyle()
                binding.tvSubmit.text = getString(R.string.topic_training_stage_redo)
            }

            TopicTrainingQuestionAction.HIDDEN -> {
                binding.tvSubmit.visibility = View.GONE
            }
        }
    }

    private fun refreshQuestionToolbar() {
        // Only one pen toolbar is visible at a time: the overview tool on the overview, and the
        // question tool on question stages when the action allows writing.
        val toolbarVisible = binding.layoutQuestionToolbar.visibility == View.VISIBLE
        if (!toolbarVisible) {
            binding.overviewHandWritingToolView.visibility = View.GONE
            binding.handWritingToolView.visibility = View.GONE
            return
        }
        // 概览阶段工具栏仅用于展示整卷写笔记（无提交 / 模版 / 提示 / 切换按钮）
        if (currentStage == LearningStage.OVERVIEW) {
            // The overview keeps only its pen tool; submit, context tips, solution and variant
            // controls are hidden.
            binding.layoutQuestionToolbar.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            binding.scrollVariantAnswerCard.visibility = View.GONE
            binding.handWritingToolView.visibility = View.GONE
            binding.overviewHandWritingToolView.visibility = View.VISIBLE
            binding.tvSolutionStep.visibility = View.GONE
            binding.btnGetContextTips.visibility = View.GONE
            binding.btnPrevVariant.visibility = View.GONE
            binding.btnNextVariant.visibility = View.GONE
            binding.tvSubmit.visibility = View.GONE
            return
        }
        binding.overviewHandWritingToolView.visibility = View.GONE
        if (binding.layoutQuestionStage.visibility != View.VISIBLE) {
            binding.handWritingToolView.visibility = View.GONE
            return
        }
        binding.layoutQuestionToolbar.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        // Context tips show on question stages even when no question is active.
        binding.btnGetContextTips.visibility = View.VISIBLE
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget()
        if (target == null || target.sourceItem == null) {
            binding.handWritingToolView.visibility = View.GONE
            return
        }
        val question = target.question
        val questionType = TopicTrainingQuestionFlow.questionSystemType(question)
        // Only PROOFREAD and SUBMIT show the handwriting tool.
        when (TopicTrainingQuestionFlow.actionFor(question.sceneType, questionType)) {
            TopicTrainingQuestionAction.PROOFREAD,
            TopicTrainingQuestionAction.SUBMIT -> {
                binding.handWritingToolView.visibility = View.VISIBLE
            }
            TopicTrainingQuestionAction.REDO -> {
                binding.handWritingToolView.visibility = View.GONE
            }
            else -> {
                binding.handWritingToolView.visibility = View.GONE
            }
        }
    }


    private fun applySubmitButtonPrimaryStyle() {
        binding.tvSubmit.setBackgroundResource(R.drawable.bg_exercise_submit_btn)
        binding.tvSubmit.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
    }

    private fun applySubmitButtonToolbarStyle() {
        binding.tvSubmit.setBackgroundResource(R.drawable.bg_toolbar_button)
        binding.tvSubmit.setTextColor(ContextCompat.getColor(requireContext(), R.color.color_4a4d52))
    }

    private fun handleQuestionAction() {
        // Taps during a submission are ignored, and so is a tap with no active question.
        if (isSubmittingQuestion) return
        val target = binding.topicTrainingQuestionView.getActiveQuestionTarget() ?: return
        val question = target.question
        val action = TopicTrainingQuestionFlow.actionFor(
            sceneType = question.sceneType,
            questionSystemType = TopicTrainingQuestionFlow.questionSystemType(question),
        )
        when (action) {
            TopicTrainingQuestionAction.SUBMIT -> handleSubmitAction(target)
            TopicTrainingQuestionAction.PROOFREAD -> handleProofreadAction(target)
            TopicTrainingQuestionAction.REDO -> handleRedoAction(target)
            else -> Unit
        }
    }

    /**
     * Checks by scene: scene 1 needs a finished answer, scene 2 a complete self-check, and a
     * composite child also needs every child in the group ready. It then stashes time and submits
     * with target scene 4.
     */
    private fun handleSubmitAction(target: TopicTrainingActiveQuestionTarget) {
        val activeQuestion = target.questionView.question
        if (activeQuestion.sceneType == 1 &&
            !TopicTrainingQuestionFlow.isQuestionFinished(activeQuestion)
        ) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_question_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (activeQuestion.sceneType == 2 &&
            !TopicTrainingQuestionFlow.isSelfCheckComplete(activeQuestion)
        ) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_self_check_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // 复合题只有作答子题全部完成才允许提交
        if (target.isCompositeChild && !isCompositeGroupReadyForSubmit()) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_question_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val timerQuestionId = resolveTimerQuestionId(target)
        stashActiveQuestionTime(target)

        // Whole seconds from the accumulated total: 93 500 ms gives 93.
        val attemptSeconds = ((questionAttemptTimeMs[timerQuestionId] ?: 0L) / 1000L).toInt()
        submitCollectedAnswer(
            target = target,
            collectedQuestion = activeQuestion,
            targetSceneType = 4,
            attemptTotalSeconds = attemptSeconds,
            onSuccess = {
                completeQuestionTimeSubmission(timerQuestionId)
                val prepared = TopicTrainingQuestionFlow.prepareSubmit(activeQuestion)
                // 复合题：卡片状态取当前复合组状态并标记整组已提交；单题：按整题结果标记
                if (target.isCompositeChild) {
                    markCurrentAnswerCardSubmitted(resolveCurrentCompositeCardStatus())
                    // The question view marks the whole composite group as submitted, not just the
                    // active child.
                    binding.topicTrainingQuestionView.markCurrentGroupSubmitted()
                } else {
                    markCurrentAnswerCardSubmitted(prepared)
                }
                renderActionResult(prepared)
            },
            onFailure = { resumeQuestionAttempt(timerQuestionId) }
        )
    }

    /**
     * Proofreading stays local, with no network call. The answer is cached at scene 2, attempt
     * time is stashed, and the card moves to ANSWERING.
     */
    private fun handleProofreadAction(target: TopicTrainingActiveQuestionTarget) {
        val activeQuestion = target.questionView.question
        if (!TopicTrainingQuestionFlow.isQuestionFinished(activeQuestion)) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_question_incomplete),
                Toast.LENGTH_SHORT
            ).show()
            return
        }

        val collected = TopicTrainingAnswerPayloadMapper.collect(activeQuestion)
        cacheLocalAnswer(target.sourceItem?.questionId.orEmpty(), collected, 2)
        val timerQuestionId = resolveTimerQuestionId(target)
        val stashedMs = stashActiveQuestionTime(target)
        android.util.Log.d(STAGE_TIMER_TAG, "批改，题目用时暂存 ${stashedMs}ms，question_id=$timerQuestionId")
        val prepared = TopicTrainingQuestionFlow.prepareProofread(activeQuestion)
        markCurrentAnswerCardAnswering()
        renderActionResult(prepared)
    }

    /**
     * Builds the submission spec, saves the collected answers to files, uploads every local
     * handwriting file in order, swaps in the returned URLs, then posts the payload. Every failure
     * path shows a toast and calls onFailure.
     */
    private fun submitCollectedAnswer(
        target: TopicTrainingActiveQuestionTarget,
        collectedQuestion: QTQuestion,
        targetSceneType: Int,
        attemptTotalSeconds: Int = 0,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
    ) {
        val groupSpec = buildGroupSubmitSpec(target, collectedQuestion, targetSceneType, attemptTotalSeconds)

        // A spec that cannot be built, because there are no rendered rows or ids are missing, or a
        // blank question type fails before any upload or flag change.
        if (groupSpec == null || currentQuestionType.isBlank()) {
            Toast.makeText(
                context,
                getString(R.string.topic_training_submit_failed),
                Toast.LENGTH_SHORT
            ).show()
            onFailure?.invoke()
            return
        }

        // Trace id shared by the upload log lines, shaped like topic-submit-<millis>-q1.
        val traceId = "topic-submit-${System.currentTimeMillis()}-${groupSpec.submitQuestionId}"
        Log.d(
            "TopicTrainingUpload",
            "[$traceId] submitCollectedAnswer start " +
                    "questionId=${groupSpec.submitQuestionId} " +
                    "questionType=${groupSpec.questionType} " +
                    "sceneType=$targetSceneType " +
                    "composite=${groupSpec.isComposite}"
        )

        // 本次提交涉及的全部 CollectedAnswers：复合=[noteCollected, *childCollected]
        val allCollected = if (!groupSpec.isComposite) {
            // A single question has exactly one child entry; a composite puts the parent's note
            // collection in front of its children.
            groupSpec.childQuestions.map { it.collected }
        } else {
            listOf(groupSpec.noteCollected) + groupSpec.childQuestions.map { it.collected }
        }

        // 上传前先把答案保存到文件
        allCollected.forEach { TopicTrainingAnswerPayloadMapper.saveCollectedToFile(it) }

        // Distinct, so a file referenced by several answers is uploaded only once.
        val localPaths = allCollected
            .flatMap { TopicTrainingAnswerPayloadMapper.findLocalHandWritingPaths(it) }
            .distinct()
        Log.d("TopicTrainingUpload", "[$traceId] localPaths=$localPaths")
        // The flag is set only after validation. SubmitAnswerPayloadListener clears it, or the
        // upload failure branch below does.
        isSubmittingQuestion = true
        refreshSubmitButton()
        if (localPaths.isEmpty()) {
            submitAnswerPayload(groupSpec, onSuccess, onFailure)
            return
        }
        // A null map means an upload failed, and the payload is not sent.
        uploadHandwritingPaths(localPaths, traceId, 0, mutableMapOf()) { urlMap: Map<String, String>? ->
            if (urlMap == null) {
                isSubmittingQuestion = false
                refreshSubmitButton()
                Toast.makeText(
                    context,
                    getString(R.string.topic_training_handwriting_upload_failed),
                    Toast.LENGTH_SHORT
                ).show()
                onFailure?.invoke()
                return@uploadHandwritingPaths
            }
            // The return value is not used; submitAnswerPayload then reads the same
            // CollectedAnswers objects through groupSpec.
            allCollected.forEach { TopicTrainingAnswerPayloadMapper.replaceLocalPathsWithUrls(it, urlMap) }
            submitAnswerPayload(groupSpec, onSuccess, onFailure)
        }
    }

    private fun submitAnswerPayload(
        spec: GroupSubmitSpec,
        onSuccess: () -> Unit,
        onFailure: (() -> Unit)? = null,
    ) {
        // Composite answers go out as one JSON holding every child, with the parent's stem reply
        // as annotation; a single answer uses its one child.
        val payloadAnswer = if (spec.isComposite) {
            TopicTrainingAnswerPayloadMapper.toUnifiedCompositeJson(
                children = spec.childQuestions.map {
                    TopicTrainingCollectedQuestionAnswer(it.questionId, it.collected)
                },
                sceneType = resolvePayloadScene(spec.targetSceneType),
                parentAnnotationUrl = spec.noteCollected.stemData?.stuReply
            )
        } else {
            TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
                collected = spec.childQuestions.first().collected,
                sceneType = resolvePayloadScene(spec.targetSceneType)
            )
        }
        // The client result is worked out from the children's answers only; the parent's note
        // collection is not included.
        val allAnswers = spec.childQuestions.flatMap { it.collected.answers }
        // A client result is computed only for scene 4, which is the scene handleSubmitAction
        // passes. Every other scene sends null.
        val clientResult = if (spec.targetSceneType == 4) {
            TopicTrainingAnswerPayloadMapper.resolveClientResult(allAnswers).value
        } else {
            null
        }
        Log.d(
            "TopicTrainingUpload",
            "submitAnswerPayload start questionId=${spec.submitQuestionId} payloadLength=${payloadAnswer.length}"
        )
        // The listener clears the submitting flag, caches the payload and calls back. note_content
        // is the stem reply of the note collection.
        this@ExerciseFragment.answerModel.submitAnswer(
            userId = userId(),
            sessionId = sessionId(),
            questionId = spec.submitQuestionId,
            request = TopicTrainingSubmitAnswerRequest(
                question_type = spec.questionType,
                answer_content = payloadAnswer,
                note_content = spec.noteCollected.stemData?.stuReply,
                check_type = spec.checkType,
                answer_duration = spec.attemptTotalSeconds,
                client_result = clientResult,
            ),
            listener = SubmitAnswerPayloadListener(
                fragment = this@ExerciseFragment,
                spec = spec,
                payloadJson = payloadAnswer,
                clientResult = clientResult,
                successCallback = onSuccess,
                failureCallback = onFailure,
            )
        )
    }

    /**
     * Returns a spec for one question or for a whole composite group. Rendered row 0 is the parent
     * and the rows after it are children; every child must have an id, or the whole spec is null.
     */
    private fun buildGroupSubmitSpec(
        target: TopicTrainingActiveQuestionTarget,
        activeQuestion: QTQuestion,
        targetSceneType: Int,
        attemptTotalSeconds: Int,
    ): GroupSubmitSpec? {
        val renderedTargets = binding.topicTrainingQuestionView.getRenderedQuestionTargets()
        if (renderedTargets.isEmpty()) return null
        val targetQuestionId = target.sourceItem?.questionId.orEmpty()
        if (targetQuestionId.isBlank()) return null

        if (!target.isCompositeChild) {
            val collected = TopicTrainingAnswerPayloadMapper.collect(activeQuestion)
            return GroupSubmitSpec(
                submitQuestionId = targetQuestionId,
                questionType = currentQuestionType,
                checkType = target.sourceItem?.checkType ?: 0,
                attemptTotalSeconds = attemptTotalSeconds,
                childQuestions = listOf(GroupSubmitQuestion(targetQuestionId, collected)),
                noteCollected = collected,
                targetSceneType = targetSceneType,
                isComposite = false,
            )
        }

        val parentQuestionId = renderedTargets.firstOrNull()
            ?.second
            ?.questionId
            .orEmpty()
        if (parentQuestionId.isBlank()) return null

        val children = renderedTargets.drop(1).mapNotNull { pair ->
            val childId = pair.second?.questionId.orEmpty()
            if (childId.isBlank()) return@mapNotNull null
            // The active child uses the question object passed in rather than its rendered copy.
            val question = if (childId == targetQuestionId) activeQuestion else pair.first
            GroupSubmitQuestion(childId, TopicTrainingAnswerPayloadMapper.collect(question))
        }
        // A dropped child makes the spec null instead of submitting part of the group, and a
        // parent with no children is also rejected.
        if (children.size != renderedTargets.size - 1) return null
        if (children.isEmpty()) return null

        // The check type comes from the parent row, then from the active item, then defaults to 0.
        // The note collection is taken from the parent row.
        return GroupSubmitSpec(
            submitQuestionId = parentQuestionId,
            questionType = currentQuestionType,
            checkType = renderedTargets.firstOrNull()?.second?.checkType ?: target.sourceItem?.checkType ?: 0,
            attemptTotalSeconds = attemptTotalSeconds,
            childQuestions = children,
            noteCollected = TopicTrainingAnswerPayloadMapper.collect(renderedTargets.first().first),
            targetSceneType = targetSceneType,
            isComposite = true,
        )
    }

    /**
     * Every child after the parent row must be ready: scene 1 needs a SUBMIT action and a finished
     * answer, scene 2 a complete self-check, scene 4 always passes, and any other scene blocks. A
     * group with no children returns false.
     */
    private fun isCompositeGroupReadyForSubmit(): Boolean {
        val renderedQuestions = binding.topicTrainingQuestionView.getRenderedQuestionTargets()
            .drop(1)
            .map { it.first }
        if (renderedQuestions.isEmpty()) return false
        return renderedQuestions.all { question ->
            when (question.sceneType) {
                1 -> {
                    TopicTrainingQuestionFlow.actionFor(
                        question.sceneType,
                        TopicTrainingQuestionFlow.questionSystemType(question),
                    ) == TopicTrainingQuestionAction.SUBMIT &&
                        TopicTrainingQuestionFlow.isQuestionFinished(question)
                }
                2 -> {
                    TopicTrainingQuestionFlow.isSelfCheckComplete(question)
                }
                4 -> true
                else -> false
            }
        }
    }

    /**
     * Any result other than CORRECT, including partial, marks the composite card WRONG.
     */
    private fun resolveCurrentCompositeCardStatus(): VariantAnswerCardStatus {
        val rendered = binding.topicTrainingQuestionView.getRenderedQuestionTargets().drop(1)
        val collected = rendered
            .flatMap { TopicTrainingAnswerPayloadMapper.collect(it.first).answers }
        return if (TopicTrainingAnswerPayloadMapper.resolveClientResult(collected) ==
            TopicTrainingClientResult.CORRECT
        ) {
            VariantAnswerCardStatus.CORRECT
        } else {
            VariantAnswerCardStatus.WRONG
        }
    }

    /**
     * Caches a draft by position: keeps the first, fourth and sixth fields, writes the payload
     * JSON and stem reply into the second and third, and clears the fifth. Blank ids are ignored.
     */
    private fun cacheLocalAnswer(
        questionId: String,
        collected: CollectedAnswers,
        sceneType: Int,
    ) {
        if (questionId.isBlank()) return
        val payloadJson = TopicTrainingAnswerPayloadMapper.toUnifiedSingleJson(
            collected,
            sceneType,
        )
        val cached = localAnswerCache[questionId] ?: AnswerSummaryResponse()
        localAnswerCache[questionId] =
            cached.copy(
                cached.component1(),
                payloadJson,
                collected.stemData?.stuReply,
                cached.component4(),
                null,
                cached.component6(),
            )
    }

    /**
     * After a successful submit, writes the same payload under every id involved; for a composite
     * that is the parent and all children, so parent p with children c1 and c2 gets three entries.
     * Only the submitted id keeps the note, and the client result and attempt seconds go into the
     * fourth and sixth fields.
     */
    internal fun cacheSubmittedGroup(
        spec: GroupSubmitSpec,
        payloadJson: String,
        clientResult: String?,
    ) {
        val targetIds = if (spec.isComposite) {
            listOf(spec.submitQuestionId) + spec.childQuestions.map { it.questionId }
        } else {
            listOf(spec.submitQuestionId)
        }
        targetIds.forEach { questionId ->
            val cached = localAnswerCache[questionId] ?: AnswerSummaryResponse()
            localAnswerCache[questionId] =
                cached.copy(
                    cached.component1(),
                    payloadJson,
                    if (questionId == spec.submitQuestionId) {
                        spec.noteCollected.stemData?.stuReply
                    } else {
                        null
                    },
                    clientResult,
                    null,
                    spec.attemptTotalSeconds,
                )
        }
    }

    internal fun uploadHandwritingPaths(
        paths: List<String>,
        traceId: String,
        index: Int,
        uploaded: Map<String, String>,
        onComplete: (Map<String, String>?) -> Unit,
    ) {
        // Base case: once every path is uploaded, or when the list is empty, it completes with the
        // collected map.
        if (index >= paths.size) {
            onComplete(uploaded)
            return
        }
        val path = paths[index]
        Log.d(
            "TopicTrainingUpload",
            "[$traceId] upload start path=$path",
        )
        // A new upload manager for each file; the result map is looked up by the local path.
        ResourceUploadManager().httpUpload(
            path,
            object : ResourceUploadManager.ResourceUploadListener {
                override fun onSuccess(value: Map<String, String>) {
                    val uploadResult = value[path].orEmpty()
                    if (uploadResult.isBlank()) {
                        Log.e(
                            "TopicTrainingUpload",
                            "[$traceId] upload success but resolve path failed, raw=$value path=$path",
                        )
                        onComplete(null)
                        return
                    }
                    Log.d(
                        "TopicTrainingUpload",
                        "[$traceId] upload success localPath=$path accessPath=$uploadResult",
                    )
                    val nextUploaded = uploaded.toMutableMap()
                    nextUploaded[path] = uploadResult
                    // Uploads run one at a time by recursion, and each step copies the map so
                    // earlier maps stay unchanged. onComplete gets the map only after every path
                    // succeeds; a blank result or a failure ends the chain with null.
                    uploadHandwritingPaths(paths, traceId, index + 1, nextUploaded, onComplete)
                }

                override fun onError(e: Throwable) {
                    Log.e(
                        "TopicTrainingUpload",
                        "[$traceId] upload failed path=$path",
                        e,
                    )
                    onComplete(null)
                }

                // Progress callbacks are ignored here.
                override fun showProgress(vararg args: String?) = Unit

                override fun hideProgress() = Unit
            },
        )
    }

    @Suppress("DEPRECATION")
    override fun showQtQuestions(questions: List<QTQuestion>, sourceItems: List<TopicQuestionItemResponse>) {
        // The question type is set before the binding check, so it follows the stage even if the
        // view is gone.
        currentQuestionType = TopicTrainingQuestionType.fromStage(currentStage)
        val binding = _binding ?: return
        // No questions shows the placeholder and drops any open attempt stretch.
        if (questions.isEmpty()) {
            binding.topicTrainingQuestionView.visibility = View.GONE
            binding.tvQuestionPlaceholder.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.text = getString(R.string.topic_training_stage_component_placeholder)
            questionTimer.discard()
            refreshSubmitButton()
            return
        }
        try {
            binding.topicTrainingQuestionView.bindMixedLayout(requireActivity(), binding.layoutQuestionContainer)
            binding.topicTrainingQuestionView.showQuestions(questions, sourceItems)
            // A pending composite child index is applied once after binding and then cleared.
            val pendingIndex = pendingCompositeChildIndex
            if (pendingIndex != null) {
                @Suppress("DEPRECATION")
                binding.topicTrainingQuestionView.setCompositeChildIndex(pendingIndex)
                pendingCompositeChildIndex = null
            }
            if (currentStage == LearningStage.VARIANT) {
                markCurrentAnswerCardVisited()
            }
            refreshSubmitButton()
        } catch (_: Throwable) {
            binding.topicTrainingQuestionView.visibility = View.GONE
            binding.tvQuestionPlaceholder.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.text = getString(R.string.topic_training_stage_component_placeholder)
            questionTimer.discard()
            refreshSubmitButton()
        }
    }

    private fun handleRedoAction(target: TopicTrainingActiveQuestionTarget) {
        val questionId = target.sourceItem?.questionId.orEmpty()
        if (questionId.isBlank()) return
        val timerQuestionId = resolveTimerQuestionId(target)

        // The refresh runs with the flag set, so the button is drawn disabled until
        // renderActionResult refreshes it again.
        isSubmittingQuestion = true
        refreshSubmitButton()
        isSubmittingQuestion = false

        // Removes the local draft, asks for a server reset, marks the report as not generated, and
        // sets the activity's step back to the current stage.
        localAnswerCache.remove(questionId)
        (presenter as ExercisePresenter).resetQuestion(userId(), sessionId(), questionId)
        (activity as? TopicTrainingActivity)?.selectedTopic?.reportGenerated = false

        when (currentStage) {
            LearningStage.EXAMPLE -> (activity as? TopicTrainingActivity)?.curStep = TopicStage.EXAMPLE.type
            LearningStage.VARIANT -> (activity as? TopicTrainingActivity)?.curStep = TopicStage.VARIANT.type
            else -> { /* no-op */ }
        }

        clearCurrentAnswerCardSubmitted()
        questionTimer.discard()
        // Set to 0 rather than removed: seedQuestionAttemptTime skips ids that are already
        // present, so the redo starts from zero instead of the saved total.
        questionAttemptTimeMs[timerQuestionId] = 0L
        Log.d(STAGE_TIMER_TAG, "重做，重置计时")

        // sourceItem cannot be null here because a null sourceItem gives a blank questionId and
        // returns early. Clearing answer makes the question render without its previous
        // answer.
        val redoSource = checkNotNull(target.sourceItem).copy(answer = null)

        // The copy without an answer is mapped back to a question and rendered fresh.
        val data = TopicTrainingQuestionMapper.toQtQuestion(redoSource)
        renderActionResult(data)
    }

    /**
     * Renders one question into the active slot; an error shows the placeholder instead.
     */
    private fun renderActionResult(question: QTQuestion) {
        try {
            binding.topicTrainingQuestionView.renderActiveQuestion(question)
            binding.topicTrainingQuestionView.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.visibility = View.GONE
            refreshSubmitButton()
        } catch (_: Throwable) {
            binding.topicTrainingQuestionView.visibility = View.GONE
            binding.tvQuestionPlaceholder.visibility = View.VISIBLE
            binding.tvQuestionPlaceholder.text =
                getString(R.string.topic_training_stage_component_placeholder)
            refreshSubmitButton()
        }
    }

    private fun navigateVariant(delta: Int) {
        val variantCount = TopicTrainingQuestionMapper
            .splitQuestions(currentTopicDetail?.questions)
            .variants
            .size
            .coerceAtLeast(1)
        // Clamped to the valid range. At the last of 3 variants, +1 gives index 2 again and
        // nothing happens.
        val nextIndex = (currentVariantIndex + delta).coerceIn(0, variantCount - 1)
        if (nextIndex == currentVariantIndex) return
        // Time and card are settled for the outgoing variant before the index changes.
        stashActiveQuestionTime()
        settleCurrentAnswerCardItem()
        currentVariantIndex = nextIndex
        currentAnswerCardIndex = -1
        pendingCompositeChildIndex = null
        renderQuestionStage(LearningStage.VARIANT)
    }

    private fun updateTabStyles(stage: LearningStage) {
        applyTabStyle(binding.tabOverview, stage == LearningStage.OVERVIEW)
        applyTabStyle(binding.tabExample, stage == LearningStage.EXAMPLE)
        applyTabStyle(binding.tabVariant, stage == LearningStage.VARIANT)
        // The report tab never shows as selected, because REPORT opens a dialog instead of a
        // panel.
        applyTabStyle(binding.tabReport, false)
    }

    private fun applyTabStyle(tab: TextView, selected: Boolean) {
        tab.setTextColor(ContextCompat.getColor(tab.context, if (selected) android.R.color.white else R.color.color_4a4d52))
        tab.setBackgroundResource(if (selected) R.drawable.bg_stage_tab_selected else R.drawable.bg_stage_tab_normal)
    }

    /**
     * The overview HTML is the topic's catalog detail with the selection script added; with no
     * topic it is an empty page with the script.
     */
    private fun buildOverviewHtml(): String = injectSelectionScript(currentTopicDetail?.catalogDetail.orEmpty())

  /**
   * 在HTML字符串中注入JavaScript代码来禁用系统选择工具栏
   *
   * 禁用功能：
   * 1. 通过CSS设置自定义selection样式
   * 2. 监听contextmenu事件并阻止默认行为（长按菜单）
   * 3. 监听selectionchange事件，在选择变化时清除系统工具栏
   * 4. 保持文本可选，但使用自定义的高亮样式
   *
   * @param htmlContent 原始HTML内容
   * @return 注入JavaScript代码后的HTML内容
   */
  private fun injectSelectionScript(htmlContent: String): String {
    val selectionScript = """
<script>
    // 禁用系统选择工具栏的关键代码
    (function() {
        // 方法1: 使用CSS禁用用户选择的默认行为
        var style = document.createElement('style');
        style.textContent = `
            ::selection {
                background-color: rgba(0, 120, 215, 0.3);
            }
            * {
                -webkit-user-select: text;
                user-select: text;
            }
        `;
        document.head.appendChild(style);
        
        // 方法2: 监听并阻止contextmenu事件（长按菜单）
        document.addEventListener('contextmenu', function(e) {
            e.preventDefault();
            return false;
        }, true);
        
        // 方法3: 监听选择变化，自动清除系统工具栏
        var lastSelection = '';
        document.addEventListener('selectionchange', function() {
            var selection = window.getSelection();
            var currentText = selection.toString();
            
            if (currentText && currentText !== lastSelection) {
                lastSelection = currentText;
                console.log('Selection changed:', currentText);
                
                // 延迟后重新选中以清除系统工具栏
                setTimeout(function() {
                    if (selection.rangeCount > 0) {
                        var range = selection.getRangeAt(0);
                        selection.removeAllRanges();
                        selection.addRange(range);
                    }
                }, 50);
            } else if (!currentText) {
                lastSelection = '';
            }
        });
    })();
</script>
    """.trimIndent()

    // Inserts before the last closing body tag, matched without regard to case; without one, the
    // script is appended. "<p>x</p></body>" becomes "<p>x</p>" + script + "</body>".
    return if (htmlContent.contains("</body>", ignoreCase = true)) {
      // 如果HTML中有</body>标签，在其前面插入脚本
      val bodyEndIndex = htmlContent.lastIndexOf("</body>", ignoreCase = true)
      htmlContent.substring(0, bodyEndIndex) +
          selectionScript +
          htmlContent.substring(bodyEndIndex)
    } else {
      // 如果HTML中没有</body>标签，在最后添加脚本
      "$htmlContent$selectionScript"
    }
  }

  /**
   * A session id of 0 or less stops with a toast. The topic name falls back to the activity's
   * selected topic. On success the dialog opens, and unless updateStage is false the activity's
   * step moves to REPORT and its chat status is refreshed.
   */
  fun showTopicTrainingReportDialog(updateStage:Boolean = true,onDialogDismissed: (() -> Unit)? = null) {
    val sessionIdVal = sessionId()
    if (sessionIdVal <= 0) {
      Toast.makeText(context, getString(R.string.topic_training_report_session_invalid), Toast.LENGTH_SHORT).show()
      return
    }
    val topicName =
      currentTopicDetail?.catalogName ?: (activity as? TopicTrainingActivity)?.selectedTopic?.catalogName

    answerModel.generateReport(
        userId(),
        GenerateReportRequest(sessionIdVal),
      object : AbstractOnApiListener<ReportResponse>() {
        override fun onSuccess(data: ReportResponse?) {
          if (data == null) {
            Toast.makeText(context, getString(R.string.topic_training_report_generate_failed), Toast.LENGTH_SHORT).show()
            return
          }
          showReportDialog(data, topicName,onDialogDismissed)
          if (updateStage){
            (activity as? TopicTrainingActivity)?.curStep = TopicStage.REPORT.type
            (activity as? TopicTrainingActivity)?.setChatStatus()
          }
        }

        override fun onError(requestFailBean: RequestFailBean?) {
          // A business error message is parsed as JSON for its msg field; without one, the generic
          // failure string is shown.
          val msg =
            requestFailBean?.businessErrorMsg?.let {
              JsonUtil.parseObject(it, BusinessErrorMsgBean::class.java).msg
            } ?: getString(R.string.topic_training_report_generate_failed)
          Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
      },
    )
  }

  /**
   * Nothing happens without a context. The window gets a transparent background, a 0.6 dim and 55%
   * of the screen width, so a 2000 px screen gives 1100 px.
   */
  private fun showReportDialog(report: ReportResponse, topicName: String?,onDialogDismissed: (() -> Unit)? = null) {
    val ctx = context ?: return
    val dialog = Dialog(ctx)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val root = LayoutInflater.from(ctx).inflate(R.layout.dialog_topic_training_report, null, false)
    dialog.setContentView(root)
    dialog.setCanceledOnTouchOutside(true)

    bindTopicTrainingReportDialog(root, dialog, report, topicName)
    dialog.setOnDismissListener {
      onDialogDismissed?.invoke()
    }

    dialog.show()
    dialog.window?.let { w ->
      w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      w.setDimAmount(0.6f)
      w.setLayout((resources.displayMetrics.widthPixels * 0.55f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
  }

  /**
   * The average duration shows only when its seconds value is above 0. The action button closes
   * the dialog and opens the next topic. Each module card is found by its module name, and a
   * missing card leaves its views as inflated.
   */
  private fun bindTopicTrainingReportDialog(root: View, dialog: Dialog, report: ReportResponse, topicName: String?) {
    topicName?.let { root.findViewById<TextView>(R.id.tv_report_topic_title).text = it }
    val topInfo = report.top_info

    topInfo?.let { info ->
      root.findViewById<TextView>(R.id.tv_report_total_duration).text = info.total_study_time
      val avgSec = info.avg_answer_seconds
      val layoutAvg = root.findViewById<View>(R.id.layout_report_avg_duration)
      if (avgSec != null && avgSec > 0) {
        layoutAvg.visibility = View.VISIBLE
        root.findViewById<TextView>(R.id.tv_report_average_duration).text = info.avg_answer_time
      } else {
        layoutAvg.visibility = View.GONE
      }
    }

    root.findViewById<View>(R.id.btn_report_close).setOnClickListener {
      dialog.dismiss()
    }

    val actionText = root.findViewById<TextView>(R.id.tv_report_action_text)
    report.bottom_hint?.button_label?.let { actionText.text = it }
    root.findViewById<View>(R.id.btn_report_action).setOnClickListener {
      dialog.dismiss()
      (activity as? TopicTrainingActivity)?.openNextTopic()
    }


    val hint = report.bottom_hint
    if (hint != null) {
      root.findViewById<TextView>(R.id.tv_report_suggestion).text = hint.text
    }

    report.module_cards.orEmpty().firstOrNull { it.module == "overview" }?.let { card ->
      bindReportModuleCard(root, card, R.id.view_report_overview_line, R.id.tv_report_overview_status, R.id.tv_report_overview_desc, R.id.tv_report_overview_duration)
    }
    report.module_cards.orEmpty().firstOrNull { it.module == "example" }?.let { card ->
      bindReportModuleCard(root, card, R.id.view_report_example_line, R.id.tv_report_example_status, R.id.tv_report_example_desc, R.id.tv_report_example_duration)
    }
    report.module_cards.orEmpty().firstOrNull { it.module == "variant" }?.let { card ->
      bindReportModuleCard(root, card, R.id.view_report_variant_line, R.id.tv_report_variant_status, R.id.tv_report_variant_desc, R.id.tv_report_variant_duration)
    }
  }

  private fun bindReportModuleCard(
    root: View,
    card: ModuleCardResponse,
    lineId: Int,
    statusId: Int,
    descId: Int,
    durationId: Int,
  ) {
    val context = root.context
    // Colors by module: example is blue, variant is orange, and anything else, including overview,
    // is green.
    val (lineColorRes, statusBgRes, statusTextColorRes) =
      when (card.module) {
        "example" ->
          Triple(
            R.color.color_51a2ff,
            R.drawable.bg_topic_report_tag_blue,
            R.color.color_51a2ff,
          )

        "variant" ->
          Triple(
            R.color.color_bb4d00,
            R.drawable.bg_topic_report_tag_orange,
            R.color.color_bb4d00,
          )

        else ->
          Triple(
            R.color.color_00bc7d,
            R.drawable.bg_topic_report_tag_green,
            R.color.color_00bc7d,
          )
      }
    root.findViewById<View>(lineId).setBackgroundColor(ContextCompat.getColor(context, lineColorRes))
    root.findViewById<TextView>(statusId).apply {
      text = card.status_text
      setBackgroundResource(statusBgRes)
      setTextColor(ContextCompat.getColor(context, statusTextColorRes))
    }
    root.findViewById<TextView>(descId).text = card.tip
    root.findViewById<TextView>(durationId).text = formatReportModuleDuration(card.time_text)
  }

  /**
   * Prefix at 14 sp normal weight, one space, then the value at 24 sp bold. With a 3-character
   * prefix the spans cover 0 to 3 and 4 to the end, and the space gets neither.
   */
  private fun formatReportModuleDuration(value: String): SpannableStringBuilder {
    val prefix = getString(R.string.topic_training_report_module_duration)
    val full = "$prefix $value"
    val sb = SpannableStringBuilder(full)
    val prefixEnd = prefix.length
    val valueStart = prefixEnd + 1
    sb.setSpan(AbsoluteSizeSpan(14, true), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(StyleSpan(Typeface.NORMAL), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(AbsoluteSizeSpan(24, true), valueStart, full.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    sb.setSpan(StyleSpan(Typeface.BOLD), valueStart, full.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    return sb
  }

  /**
   * The panel height is 70% of the root height, so a 1000 px root gives 700 px. The panel starts
   * shifted down by its full height and slides up over 300 ms.
   */
  private fun showSolutionStepPanel(explainContent: String, lectureUrl: String, resourceType: Int) {
    // 步骤面板高度：占页面高度的70%
    val totalHeight = binding.rootExercise.height
    val panelHeight = (totalHeight * 0.7f).toInt()

    // 设置步骤面板高度
    val layoutParams = binding.layoutSolutionStepPanel.layoutParams as FrameLayout.LayoutParams
    layoutParams.height = panelHeight
    binding.layoutSolutionStepPanel.layoutParams = layoutParams

    // Stored for the video link, which handleSolutionStepUrl reads when it is tapped.
    pendingSolutionLectureUrl = lectureUrl
    pendingSolutionResourceType = resourceType

    // 加载HTML内容
    val html = buildSolutionStepHtml(explainContent, lectureUrl.isNotEmpty())
    binding.webSolutionStep.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)

    // 设置初始位置（在屏幕底部）
    binding.layoutSolutionStepPanel.translationY = panelHeight.toFloat()
    binding.layoutSolutionStepPanel.visibility = View.VISIBLE

    // 执行上滑动画
    binding.layoutSolutionStepPanel.animate()
      .translationY(0f)
      .setDuration(300)
      .start()
  }

    private fun initSolutionStepWebView() {
        // Both the request overload and the string overload go through handleSolutionStepUrl, so
        // the video link is caught whichever one the WebView calls.
        binding.webSolutionStep.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                return handleSolutionStepUrl(request?.url?.toString())
            }

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleSolutionStepUrl(url)
            }
        }
    }

    // The video card injected into the solution HTML links to this scheme.
    private fun handleSolutionStepUrl(url: String?): Boolean {
        // Any other URL returns false, and the WebView loads it normally.
        if (url != SOLUTION_VIDEO_ENTRY_URL) return false
        openDatacenterResource(pendingSolutionResourceType, pendingSolutionLectureUrl)
        return true
    }

    private fun buildSolutionStepHtml(explainContent: String, hasLecture: Boolean): String {
        // Without a lecture the content is used as is. Otherwise the video card goes right after
        // the opening body tag, or at the very start when there is no body tag.
        if (!hasLecture) return explainContent
        val videoCard =
            """
            <div style="margin:0 0 12px 0;">
                <a href="$SOLUTION_VIDEO_ENTRY_URL" style="display:inline-block;text-decoration:none;">
                    <img src="file:///android_res/drawable/ic_solution_step_video.png" style="width:180px;height:120px;display:block;border:0;" />
                </a>
            </div>
            """.trimIndent()
        val bodyMatch = Regex("<body[^>]*>", RegexOption.IGNORE_CASE).find(explainContent)
        return if (bodyMatch != null) {
            explainContent.substring(0, bodyMatch.range.last + 1) +
                videoCard +
                explainContent.substring(bodyMatch.range.last + 1)
        } else {
            videoCard + explainContent
        }
    }

    private fun hideSolutionStepPanel() {
        // Slides down by the panel's current height, then hides it and resets its translation if
        // the view still exists.
        val panelHeight = binding.layoutSolutionStepPanel.height.toFloat()
        binding.layoutSolutionStepPanel.animate()
            .translationY(panelHeight)
            .setDuration(300)
            .withEndAction {
                if (_binding != null) {
                    binding.layoutSolutionStepPanel.visibility = View.GONE
                    binding.layoutSolutionStepPanel.translationY = 0f
                }
            }
            .start()
    }

    private fun openDatacenterResource(resourceType: Int, lectureUrl: String) {
        // An empty URL, or a type of 0 or less, only shows the failure toast.
        if (lectureUrl.isEmpty() || resourceType <= 0) {
            Toast.makeText(context, getString(R.string.topic_training_datacenter_open_failed), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The file type and URL are sent as URL-encoded JSON inside the datacenter deep link.
            // Any exception, including no activity to handle the link, shows the same toast.
            val json = Gson().toJson(mapOf("fileType" to resourceType, "fileUrl" to lectureUrl))
            val encoded = URLEncoder.encode(json, "UTF-8")
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("datacenter://com.xh.datacenter/open?previewSourceInfo=$encoded")))
        } catch (_: Exception) {
            Toast.makeText(context, getString(R.string.topic_training_datacenter_open_failed), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A context exists only on question stages with an active source item, and it is built against
     * the topic's full question list.
     */
    fun getCurrentQuestionContext(): QuestionContextBean? {
        return when (currentStage) {
            LearningStage.EXAMPLE, LearningStage.VARIANT -> {
                val rootBinding = _binding ?: return null
                val activeItem = rootBinding.topicTrainingQuestionView.getActiveQuestionTarget()?.sourceItem ?: return null
                QuestionContextBuilder.build(activeItem, currentTopicDetail?.questions ?: emptyList())
            }
            else -> null
        }
    }

    /**
     * Returns null unless the arguments match the topic and session shown here. Cached drafts are
     * overlaid before statuses are worked out, and a variant group counts as completed when it is
     * non-empty and every item is SUBMITTED.
     */
    fun getTopicTrainingEntryProgress(
        bookId: String,
        catalogId: String,
        sessionId: Int,
        session: Session?,
        reportGenerated: Boolean
    ): TopicTrainingEntryProgress? {
        if (!matchesTopicSession(bookId, catalogId, sessionId)) return null

        val groupedQuestions = TopicTrainingQuestionMapper.splitQuestions(
            applyLocalCache(currentTopicDetail?.questions ?: emptyList())
        )
        val variantQuestions = groupedQuestions.variants.flatten()
        val overviewViewed = isOverviewViewed(session)
        val exampleStatus = resolveExampleEntryStatus(groupedQuestions.example, session)
        val variantStatus = resolveVariantEntryStatus(variantQuestions, session, reportGenerated)
        // Groups [[S,S],[S,D],[]] give 1: the second group has a draft and the empty group is not
        // counted.
        val completedVariantGroupCount = groupedQuestions.variants.count { group ->
            group.isNotEmpty() && group.all { item ->
                resolveQuestionEntryStatus(item, group) == QuestionEntryStatus.SUBMITTED
            }
        }

        return TopicTrainingEntryProgress(
            overviewViewed,
            exampleStatus,
            variantStatus,
            reportGenerated,
            completedVariantGroupCount
        )
    }

    private fun matchesTopicSession(bookId: String, catalogId: String, sessionId: Int): Boolean {
        val detail = currentTopicDetail ?: return false
        // A session id of 0 or less never matches.
        if (sessionId <= 0) return false
        val expectedKey = listOf(sessionId.toString(), detail.bookId, detail.catalogId).joinToString("#")
        return currentTopicSessionKey == expectedKey &&
            detail.bookId == bookId &&
            detail.catalogId == catalogId
    }

    /**
     * Viewed when the flag is set, any overview time was recorded, or OVERVIEW is among the done
     * steps.
     */
    private fun isOverviewViewed(session: Session?): Boolean {
        return session?.overviewViewed == true ||
            (session?.overviewTimeSeconds ?: 0) > 0 ||
            (session?.doneSteps ?: emptyList()).contains(TopicStage.OVERVIEW.type)
    }

    /**
     * With no example questions, the status rests on whether the stage was visited. Otherwise all
     * SUBMITTED wins, then any DRAFT; all NOT_STARTED counts as not started only when the stage
     * was never visited.
     */
    private fun resolveExampleEntryStatus(
        items: List<TopicQuestionItemResponse>,
        session: Session?
    ): ExampleEntryStatus {
        if (items.isEmpty()) {
            return if (hasVisitedStage(session, TopicStage.EXAMPLE.type)) {
                ExampleEntryStatus.VIEWED_NO_ANSWER
            } else {
                ExampleEntryStatus.NOT_STARTED
            }
        }

        val statuses = items.map { item -> resolveQuestionEntryStatus(item, items) }
        return when {
            statuses.all { it == QuestionEntryStatus.SUBMITTED } -> ExampleEntryStatus.SUBMITTED
            statuses.any { it == QuestionEntryStatus.DRAFT } -> ExampleEntryStatus.DRAFT
            statuses.all { it == QuestionEntryStatus.NOT_STARTED } &&
                !hasVisitedStage(session, TopicStage.EXAMPLE.type) -> ExampleEntryStatus.NOT_STARTED
            else -> ExampleEntryStatus.VIEWED_NO_ANSWER
        }
    }

    private fun resolveVariantEntryStatus(
        items: List<TopicQuestionItemResponse>,
        session: Session?,
        reportGenerated: Boolean
    ): VariantEntryStatus {
        // A generated report marks variants COMPLETED whatever the answers are.
        if (reportGenerated) return VariantEntryStatus.COMPLETED
        if (items.isEmpty()) {
            return if (hasVisitedStage(session, TopicStage.VARIANT.type)) {
                VariantEntryStatus.VIEWED_NO_ANSWER
            } else {
                VariantEntryStatus.NOT_STARTED
            }
        }

        // All SUBMITTED gives COMPLETED, and any SUBMITTED or DRAFT gives PARTIAL. Otherwise a
        // viewed question or a visited stage gives VIEWED_NO_ANSWER.
        val statuses = items.map { item -> resolveQuestionEntryStatus(item, items) }
        return when {
            statuses.all { it == QuestionEntryStatus.SUBMITTED } -> VariantEntryStatus.COMPLETED
            statuses.any { it == QuestionEntryStatus.SUBMITTED || it == QuestionEntryStatus.DRAFT } -> {
                VariantEntryStatus.PARTIAL
            }
            statuses.any { it == QuestionEntryStatus.VIEWED_NO_ANSWER } ||
                hasVisitedStage(session, TopicStage.VARIANT.type) -> VariantEntryStatus.VIEWED_NO_ANSWER
            else -> VariantEntryStatus.NOT_STARTED
        }
    }

    private fun hasVisitedStage(session: Session?, stage: String): Boolean {
        // Visited means the stage is among the done steps or is the session's current step.
        return (session?.doneSteps ?: emptyList()).contains(stage) || session?.curStep == stage
    }

    /**
     * No answer gives NOT_STARTED, and a result or a scene-4 payload gives SUBMITTED. A payload
     * with stem handwriting, a sub-answer reply or a photo gives DRAFT. An answer with no payload
     * for this question, or an empty payload, gives VIEWED_NO_ANSWER.
     */
    private fun resolveQuestionEntryStatus(
        item: TopicQuestionItemResponse,
        allItems: List<TopicQuestionItemResponse>
    ): QuestionEntryStatus {
        val answer = resolveAnswerForQuestion(item, allItems) ?: return QuestionEntryStatus.NOT_STARTED
        if (!answer.selfCheckResult.isNullOrBlank() || !answer.systemResult.isNullOrBlank()) {
            return QuestionEntryStatus.SUBMITTED
        }

        val payload = TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
            answer.answerContent,
            item.questionId
        ) ?: return QuestionEntryStatus.VIEWED_NO_ANSWER

        if (payload.sceneType == 4) return QuestionEntryStatus.SUBMITTED

        val hasDraftText = payload.stemData?.stuReply?.isNotBlank() == true
        val hasDraftOption = payload.answers.any { subAnswer ->
            !subAnswer.stuReply.isNullOrBlank() || !subAnswer.photoStuReply.isNullOrEmpty()
        }
        return if (hasDraftText || hasDraftOption) {
            QuestionEntryStatus.DRAFT
        } else {
            QuestionEntryStatus.VIEWED_NO_ANSWER
        }
    }

    private fun resolveAnswerForQuestion(
        item: TopicQuestionItemResponse,
        allItems: List<TopicQuestionItemResponse>
    ): AnswerSummaryResponse? {
        // A parent id that is blank or "0" means no parent. A child reads its parent's answer only
        // when that answer holds a payload for the child's id; otherwise its own answer is used.
        val parentQuestionId = item.parentQuestionId.takeIf { !it.isNullOrBlank() && it != "0" }
        if (parentQuestionId != null) {
            val parentAnswer = allItems
                .firstOrNull { it.questionId == parentQuestionId }
                ?.answer

            val childPayload = TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
                parentAnswer?.answerContent,
                item.questionId
            )
            if (childPayload != null) {
                return parentAnswer
            }
        }

        return item.answer
    }

    private fun userId(): String {
        // Empty when no user is stored.
        return CPVDUserData.getUser(XHApplication.mContext)?.userId?.toString().orEmpty()
    }

    private fun sessionId(): Int {
        // 0 when the fragment is not hosted by TopicTrainingActivity; report generation and
        // session matching reject that value.
        return (activity as? TopicTrainingActivity)?.currentSessionId ?: 0
    }

    /**
     * Reports one overview stretch; onLoaded, when given, receives whether the report succeeded.
     */
    private fun reportOverviewTime(deltaSeconds: Int, onLoaded: ((Boolean) -> Unit)? = null) {
        timerModel.reportOverviewTime(
            userId = userId(),
            sessionId = sessionId(),
            timeDeltaSeconds = deltaSeconds,
            onLoaded = onLoaded
        )
    }

    // 停止当前题目计时，并把本段用时累加到该题的作答总用时
    private fun stashActiveQuestionTime(
        explicitTarget: TopicTrainingActiveQuestionTarget? = null,
    ): Long {
        // Nothing is open, so there is nothing to stash.
        if (questionTimer.state == StageTimer.State.IDLE) return 0L

        val currentElapsed = questionTimer.currentElapsedMs()
        // The timer is discarded before the target lookup, so without a target the stretch is
        // returned but not recorded.
        questionTimer.discard()

        val target = explicitTarget ?: binding.topicTrainingQuestionView.getActiveQuestionTarget()
            ?: run {
                return currentElapsed
            }

        val timerQuestionId = resolveTimerQuestionId(target)
        // A blank id or a stretch of 0 ms leaves the totals unchanged.
        if (timerQuestionId.isNotBlank() && currentElapsed > 0L) {
            val currentTotal = questionAttemptTimeMs[timerQuestionId] ?: 0L
            questionAttemptTimeMs[timerQuestionId] = currentTotal + currentElapsed
        }
        return currentElapsed
    }

    private fun seedQuestionAttemptTime(
        target: TopicTrainingActiveQuestionTarget,
    ) {
        val timerQuestionId = resolveTimerQuestionId(target)
        // Seeds only the first time an id is seen; redo stores 0 so this is skipped.
        if (timerQuestionId.isBlank() || questionAttemptTimeMs.containsKey(timerQuestionId)) return

        val compositeChildSeedAnswer = if (target.isCompositeChild) {
            binding.topicTrainingQuestionView.getRenderedQuestionTargets()
                .firstOrNull()
                ?.second
                ?.answer
        } else {
            null
        }

        // Takes the largest saved total, in seconds, from the local cache, the item's answer and,
        // for a composite child, the parent row's answer. Local 30 and server 45 give 45 000 ms.
        val seedSeconds = listOfNotNull(
            localAnswerCache[timerQuestionId]?.totalTimeSeconds,
            target.sourceItem?.answer?.totalTimeSeconds,
            compositeChildSeedAnswer?.totalTimeSeconds
        ).maxOrNull() ?: 0

        questionAttemptTimeMs[timerQuestionId] = seedSeconds.coerceAtLeast(0) * 1000L
    }

    /**
     * Only logs the final total; the entry stays in the map.
     */
    private fun completeQuestionTimeSubmission(questionId: String) {
        val totalMs = questionAttemptTimeMs[questionId] ?: 0L
        val totalSeconds = (totalMs / 1000L).toInt()
        Log.d(
            STAGE_TIMER_TAG,
            "答案提交成功，本次作答总用时 ${totalSeconds}s，question_id=$questionId"
        )
    }

    private fun resumeQuestionAttempt(questionId: String) {
        // Restarts timing only if the failed question is still active and in scene 1; otherwise
        // the stashed total waits for the next start.
        val activeTarget = _binding?.topicTrainingQuestionView?.getActiveQuestionTarget() ?: return
        if (resolveTimerQuestionId(activeTarget) != questionId) return

        val sceneType = activeTarget.question.sceneType
        if (sceneType == 1) {
            startQuestionTimerForActiveQuestion("答案提交失败，继续作答计时")
        }
    }

    /**
     * Non-composite questions use their own id. Composite children use the parent id, or the first
     * rendered row's id when the parent id is blank or "0". No source item gives an empty id.
     */
    private fun resolveTimerQuestionId(target: TopicTrainingActiveQuestionTarget?): String {
        val sourceItem = target?.sourceItem ?: return ""
        if (target.isCompositeChild.not()) {
            return sourceItem.questionId
        }

        val parentQuestionId = sourceItem.parentQuestionId.takeIf { !it.isNullOrBlank() && it != "0" }
        if (parentQuestionId != null) {
            return parentQuestionId
        }

        return binding.topicTrainingQuestionView.getRenderedQuestionTargets()
            .firstOrNull()
            ?.second
            ?.questionId
            .orEmpty()
    }

    // 设置 WebView 文本选择监听
    private fun setupWebViewSelectionListener() {
        // Runs on view creation, after each page finish and after the overview's first layout;
        // each run evaluates the script in whatever page is loaded at that moment.
        val webView = _binding?.webOverview ?: return
        
        // 启用 JavaScript 和 DOM 存储
        webView.settings.javaScriptEnabled = true
        // JavaScript and DOM storage are needed for the injected script and the bridge.
        webView.settings.domStorageEnabled = true
        
        Log.d(TAG, "开始注入JavaScript函数")
        
        // 注入选中文本监听的 JavaScript 函数
        val script = """
            (function() {
                // 获取选中文本和位置
                window.getSelectionBounds = function() {
                    var selection = window.getSelection();
                    if (selection.rangeCount > 0) {
                        var range = selection.getRangeAt(0);
                        var rect = range.getBoundingClientRect();
                        return JSON.stringify({
                            left: Math.round(rect.left),
                            top: Math.round(rect.top),
                            right: Math.round(rect.right),
                            bottom: Math.round(rect.bottom)
                        });
                    }
                    return '{}';
                };
                
                // 获取选中的文本
                window.getSelectedText = function() {
                    var text = window.getSelection().toString();
                    console.log('getSelectedText called, result:', text);
                    return text;
                };
                
                // 监听选区变化事件（包括选区消失和选区范围变化）
                var selectionChangeTimer = null;
                document.addEventListener('selectionchange', function() {
                    var selection = window.getSelection();
                    var currentText = selection.toString();
                    
                    if (!currentText || currentText.length === 0) {
                        console.log('Selection cleared');
                        // 通知Android隐藏按钮
                        if (window.AndroidBridge && window.AndroidBridge.hideSelectionPopup) {
                            window.AndroidBridge.hideSelectionPopup();
                        }
                        return;
                    }
                    
                    // 选区变化时，防抖更新弹窗位置（300ms防抖）
                    if (selectionChangeTimer) clearTimeout(selectionChangeTimer);
                    selectionChangeTimer = setTimeout(function() {
                        if (window.AndroidBridge && window.AndroidBridge.onSelectionChanged) {
                            var range = selection.getRangeAt(0);
                            var rect = range.getBoundingClientRect();
                            var boundsJson = JSON.stringify({
                                left: Math.round(rect.left),
                                top: Math.round(rect.top),
                                right: Math.round(rect.right),
                                bottom: Math.round(rect.bottom)
                            });
                            window.AndroidBridge.onSelectionChanged(currentText, boundsJson);
                        }
                    }, 300);
                });
                
                console.log('JavaScript functions injected successfully');
            })();
        """
        
        // The script defines the bounds and text helpers and forwards selection changes to
        // AndroidBridge after a 300 ms debounce; an empty selection hides the button at once.
        webView.evaluateJavascript(script, null)
        
        // 监听长按事件
        webView.setOnLongClickListener {
            // A long press checks for selected text 300 ms later and returns false, so the web
            // view still carries out its own selection.
            Log.d(TAG, "WebView长按事件触发")
            // 延迟检查选中文本（给选择操作时间完成）
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d(TAG, "延迟300ms后检查选中文本")
                checkAndShowSelectionPopup()
            }, 300)
            false  // 让系统继续处理选择事件
        }
    }

    // 检查并显示选中文本弹窗
    private fun checkAndShowSelectionPopup() {
        val webView = binding.webOverview
        Log.d(TAG, "checkAndShowSelectionPopup 被调用")
        
        // 获取选中文本
        webView.evaluateJavascript("window.getSelectedText()") { result ->
            Log.d(TAG, "JavaScript返回: '$result'")
            // The text arrives JSON-encoded, so null or an encoded empty string means no
            // selection. All double quotes are then removed, including any inside the selected
            // text itself.
            if (result != null && result.isNotEmpty() && result != "null" && result != "\"\"") {
                // 去除引号
                val text = result.replace("\"", "")
                Log.d(TAG, "检测到选中文本: $text")
                showSelectionPopup(text)
            } else {
                Log.d(TAG, "没有选中文本或文本为空")
                dismissSelectionPopup()
            }
        }
    }

    // 显示"问AI"按钮
    private fun showSelectionPopup(selectedText: String) {
        // Only one button at a time; a request while one is showing does nothing.
        if (isSelectionPopupVisible) {
            Log.d(TAG, "弹窗已显示，跳过")
            return
        }
        
        val ctx = context ?: return
        val binding = _binding ?: return
        val webView = binding.webOverview
        
        Log.d(TAG, "开始创建'问AI'按钮，文本: $selectedText")
        
        // 创建"问AI"按钮
        val popupButton = TextView(ctx).apply {
            text = "问AI"
            textSize = 18f
            setCompoundDrawablesWithIntrinsicBounds(R.mipmap.pop_ai, 0, 0, 0)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_variant_answer_card)
            
            // 设置内边距
            setPadding(
                resources.getDimensionPixelSize(R.dimen.dp_16),
                resources.getDimensionPixelSize(R.dimen.dp_10),
                resources.getDimensionPixelSize(R.dimen.dp_16),
                resources.getDimensionPixelSize(R.dimen.dp_10)
            )
            
            // 设置可点击
            isClickable = true
            isFocusable = true
            elevation = 8f
            
            // 添加点击事件
            setOnClickListener {
                // Quotes are stripped again before the text goes to chat.
                sendSelectedTextToChat(selectedText.replace("\"", ""))
                dismissSelectionPopup()
            }
        }
        
        // 按钮宽高自适应内容
        popupButton.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        
        // 将弹窗添加到根视图
        binding.rootExercise.addView(popupButton)
        // The button is attached first, with no margins, and placed once the bounds arrive.
        selectionPopupView = popupButton
        isSelectionPopupVisible = true
        Log.d(TAG, "'问AI'按钮已添加到布局")
        
        // 获取选中文本的实际位置（相对于 WebView）
        webView.evaluateJavascript("window.getSelectionBounds()") { boundsJson ->
            // 在UI线程执行UI操作
            activity?.runOnUiThread {
                try {
                    Log.d(TAG, "收到边界数据: $boundsJson")
                    val bounds = parseSelectionBounds(boundsJson)
                    if (bounds != null) {
                        positionSelectionPopup(popupButton, bounds)
                        Log.d(TAG, "按钮定位成功")
                    } else {
                        Log.e(TAG, "解析边界失败")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "定位选择弹窗失败", e)
                }
            }
        }
    }

    /**
     * Unwraps the JSON-encoded string the web view returns, then reads the four edges. A missing
     * key reads as 0, so "{}" gives all zeros, and malformed JSON returns null.
     */
    private fun parseSelectionBounds(jsonString: String): SelectionBounds? {
        return try {
            var cleanJson = jsonString.trim()
            if (cleanJson.startsWith("\"") && cleanJson.endsWith("\"")) {
                cleanJson = cleanJson.substring(1, cleanJson.length - 1)
                cleanJson = cleanJson.replace("\\\"", "\"").replace("\\\\", "\\")
            }
            Log.d(TAG, "清理后的JSON: $cleanJson")
            val json = JSONObject(cleanJson)
            SelectionBounds(
                left = json.optInt("left", 0),
                top = json.optInt("top", 0),
                right = json.optInt("right", 0),
                bottom = json.optInt("bottom", 0)
            )
        } catch (e: Exception) {
            Log.e(TAG, "解析选区边界失败: $jsonString", e)
            null
        }
    }

    /**
     * Converts CSS bounds to pixels with the web view scale and adds the web view's offset inside
     * rootExercise. The button, at least 80 by 32 dp, is centered 8 dp above the selection.
     */
    private fun positionSelectionPopup(popupButton: android.view.View, bounds: SelectionBounds) {
        val binding = _binding ?: return
        val webView = binding.webOverview  // 获取 WebView

        popupButton.measure(
            android.view.View.MeasureSpec.UNSPECIFIED,
            android.view.View.MeasureSpec.UNSPECIFIED
        )

        val buttonWidth = popupButton.measuredWidth.coerceAtLeast(resources.getDimensionPixelSize(R.dimen.dp_80))
        val buttonHeight = popupButton.measuredHeight.coerceAtLeast(resources.getDimensionPixelSize(R.dimen.dp_32))

        Log.d(TAG, "按钮尺寸: ${buttonWidth}x${buttonHeight}")
        Log.d(TAG, "选区边界(CSS像素): (${bounds.left},${bounds.top})-(${bounds.right},${bounds.bottom})")

        // 关键：获取 WebView 的 scale，将 CSS 像素转换为屏幕像素
        val scale = webView.scale
        Log.d(TAG, "WebView scale: $scale")

        // 转换坐标：CSS 像素 → 屏幕像素
        val selectionLeftPx = bounds.left * scale
        val selectionTopPx = bounds.top * scale
        val selectionRightPx = bounds.right * scale

        // 获取 WebView 在 rootExercise 中的偏移
        val webViewLocation = IntArray(2)
        webView.getLocationInWindow(webViewLocation)
        val rootLocation = IntArray(2)
        binding.rootExercise.getLocationInWindow(rootLocation)
        val webViewOffsetXPx = webViewLocation[0] - rootLocation[0]
        val webViewOffsetYPx = webViewLocation[1] - rootLocation[1]

        Log.d(TAG, "WebView偏移(dp): ($webViewOffsetXPx,$webViewOffsetYPx)")

        // 计算选区中心（px）
        val selectionCenterXPx = (selectionLeftPx + selectionRightPx) / 2f
        val selectionTopPxAbs = webViewOffsetYPx + selectionTopPx

        // 弹窗位置：居中，在选区上方 8dp
        val desiredLeftPx = selectionCenterXPx + webViewOffsetXPx - buttonWidth / 2f
        // Top 50 CSS at scale 2 is 100 px; with a 120 px offset, a 64 px button and 8 dp equal to
        // 16 px, top is 100 + 120 - 64 - 16 = 140.
        val desiredTopPx = selectionTopPxAbs - buttonHeight - resources.getDimensionPixelSize(R.dimen.dp_8)

        // 边界约束
        val maxX = resources.displayMetrics.widthPixels - buttonWidth
        // Left is clamped to 0 through screen width minus button width, and top to at least 0.
        val finalLeftPx = desiredLeftPx.coerceIn(0f, maxX.toFloat())
        val finalTopPx = desiredTopPx.coerceAtLeast(0f)

        Log.d(TAG, "最终位置(dp): ($finalLeftPx,$finalTopPx)")

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            this.leftMargin = finalLeftPx.toInt()
            this.topMargin = finalTopPx.toInt()
        }
        popupButton.layoutParams = params
    }

    private fun dismissSelectionPopup() {
        // Does nothing when no button is shown; otherwise it removes the button from its parent
        // and clears the page selection. The binding getter throws once the view is destroyed, and
        // the catch turns that into a log line.
        if (!isSelectionPopupVisible) return

        selectionPopupView?.let { view ->
            val parent = view.parent
            if (parent is ViewGroup) {
                parent.removeView(view)
            }
        }
        selectionPopupView = null
        isSelectionPopupVisible = false

        // 清除 WebView 中的高亮选区
        try {
            binding.webOverview.evaluateJavascript("window.getSelection().removeAllRanges();", null)
        } catch (e: Exception) {
            Log.e(TAG, "清除选区失败", e)
        }
    }

    /**
     * An open button gets a new click text and a new position; otherwise a non-empty selection
     * creates one. Bounds are parsed the same way as in parseSelectionBounds.
     */
    private fun updateSelectionPopup(selectedText: String, boundsJson: String) {
        // 先安全检查：如果弹窗存在且有效，才更新位置
        if (isSelectionPopupVisible && selectionPopupView != null) {
            // 确保 binding 非空，避免在 onDestroyView 后执行
            if (_binding == null) return

            selectionPopupView?.let { popup ->
                // 清理文本中的转义引号
                val cleanText = selectedText.replace("\"", "")
                (popup as? TextView)?.text = "问AI"
                popup.setOnClickListener {
                    sendSelectedTextToChat(cleanText)
                    dismissSelectionPopup()
                }
                try {
                    var cleanJson = boundsJson.trim()
                    if (cleanJson.startsWith("\"") && cleanJson.endsWith("\"")) {
                        cleanJson = cleanJson.substring(1, cleanJson.length - 1)
                        cleanJson = cleanJson.replace("\\\"", "\"").replace("\\\\", "\\")
                    }
                    val json = JSONObject(cleanJson)
                    val bounds = SelectionBounds(
                        left = json.optInt("left", 0),
                        top = json.optInt("top", 0),
                        right = json.optInt("right", 0),
                        bottom = json.optInt("bottom", 0)
                    )
                    positionSelectionPopup(popup, bounds)
                    Log.d(TAG, "弹窗位置已更新: text='$cleanText'")
                } catch (e: Exception) {
                    Log.e(TAG, "更新弹窗位置失败", e)
                }
            }
        } else {
            // 弹窗不存在或无效，且有选中文本 → 显示新弹窗
            if (selectedText.isNotEmpty()) {
                showSelectionPopup(selectedText)
            }
        }
    }

    /**
     * Hands the text to the activity's chat fragment. Without a chat fragment it shows a toast,
     * and outside TopicTrainingActivity nothing happens.
     */
    private fun sendSelectedTextToChat(selectedText: String) {
        val activity = activity as? TopicTrainingActivity ?: return
        val chatFragment = activity.chatFragment
        if (chatFragment == null) {
            ToastUtils.showShort("聊天组件未就绪")
            return
        }
        chatFragment.receiveText(selectedText)
    }

    /**
     * Shows the state symbol and seconds for the overview timer and the attempt timer.
     */
    private fun updateDebugTimerView() {
        val binding = _binding ?: return
        val overviewInfo = "概:" + timerIcon(overviewTimer) + timerSeconds(overviewTimer)
        val questionInfo = "题:" + timerIcon(questionTimer) + timerSeconds(questionTimer)
        binding.tvDebugTimer.text = "$overviewInfo  $questionInfo"
    }

    private fun timerIcon(timer: StageTimer): String = when (timer.state) {
        StageTimer.State.RUNNING -> "▶"
        StageTimer.State.PAUSED -> "⏸"
        StageTimer.State.IDLE -> "•"
    }

    private fun timerSeconds(timer: StageTimer): String {
        // An idle timer shows -- instead of seconds.
        if (timer.state == StageTimer.State.IDLE) return "--"
        return "${timer.currentElapsedSeconds()}s"
    }

    /**
     * Tears down in order: settle the variant card, cancel posted work, save strokes, remove
     * listeners and the popup, report the remaining overview time, settle learning time, then
     * release the question and web views before clearing the binding.
     */
    override fun onDestroyView() {
        if (currentStage == LearningStage.VARIANT) {
            settleCurrentAnswerCardItem()
        }
        overviewHandler.removeCallbacks(overviewContentHeightRunnable)
        overviewHandler.removeCallbacks(overviewNoteSaveRunnable)
        persistOverviewHandwritingNote()
        _binding?.webOverview?.viewTreeObserver?.removeOnGlobalLayoutListener(overviewLayoutListener)

        // 清理选区弹窗
        dismissSelectionPopup()
        selectionPopupView = null

        // Final report for an overview stretch still open when the view goes away.
        val overviewSeconds = overviewTimer.stopAndGetSeconds()
        if (overviewSeconds > 0) {
            Log.d(STAGE_TIMER_TAG, "onDestroyView 兜底上报概要 ${overviewSeconds}s")
            reportOverviewTime(overviewSeconds)
        }

        settleQuestionLearningTime("页面销毁")
        questionTimer.discard()
        questionLearningTimer.discard()

        // 重置混合渲染模式
        activity?.let { QTMixedLayoutHelper.resetMixedMode(it) }

        // 释放 TopicTrainingQuestionView 内部资源
        _binding?.topicTrainingQuestionView?.release()

        // 销毁 topicTrainingQuestionView
        _binding?.topicTrainingQuestionView?.destroy()

        _binding?.webOverview?.onScrollChangedListener = null        // 清除画布滚动监听器
        _binding?.webOverview?.webViewClient = WebViewClient()        // 清除WebViewClient
        _binding?.webOverview?.stopLoading()                               // 停止加载
        _binding?.webOverview?.loadUrl("about:blank")                     // 清空WebView内容
        _binding?.overviewHandwritingView?.release()                       // 释放overviewHandwritingView资源

        // 释放解析步骤WebView
        _binding?.webSolutionStep?.stopLoading()
        _binding?.webSolutionStep?.loadUrl("about:blank")
        // Cleared before super.onDestroyView, so late callbacks that check _binding become
        // no-ops.
        _binding = null
        // Attempt totals and learning-timer ids are cleared along with the view.
        questionAttemptTimeMs.clear()
        learningTimerQuestionId = ""
        learningTimerQuestionType = ""
        super.onDestroyView()
    }

    /**
     * A target scene of 4 goes into the payload as scene 2; every other value passes through
     * unchanged.
     */
    private fun resolvePayloadScene(targetSceneType: Int): Int {
        return when (targetSceneType) {
            4 -> 2
            else -> targetSceneType
        }
    }

    override fun httpFailed(requestFailBean: RequestFailBean) {}

    /**
     * Always true.
     */
    fun canFinishTraining(): Boolean = true

    override fun getBundleData() {

    }
}
