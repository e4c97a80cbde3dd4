package com.xh.aitutor.topictraining.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.view.updateLayoutParams
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.OverviewHandwritingSaveResult
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.common.base1.BaseFragment
import com.xh.handwritingtool.bean.HandWritingToolMoreConfig
import com.xh.xhcore.common.util.DensityUtil
import kotlin.math.max

class ExerciseFragment : BaseFragment(), IExerciseView {

    companion object {
        private const val TAG = "ExerciseFragment"
    }

    private var _binding: FragmentExerciseBinding? = null

    /** 当前展示的学习阶段。 */
    private var currentStage: LearningStage? = null
    /** 概述页高度同步与笔迹保存任务使用的 Handler。 */
    private val overviewHandler = Handler(Looper.getMainLooper())
    /** 当前题目计时器。 */
    private val questionTimer = StageTimer()

    private val overviewContentHeightRunnable = object : Runnable {
        override fun run() {
            syncOverviewContentHeight()
        }
    }
    /** 延迟保存概述页手写笔迹。 */
    private val overviewNoteSaveRunnable = Runnable { persistOverviewHandwritingNote() }
    /** 概述页布局变化时请求同步内容高度。 */
    private val overviewLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // The listener can still fire after the view binding has been cleared.
            _binding?.layoutOverviewContainer ?: return
            scheduleOverviewContentHeightSync()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initListener()
        initSolutionStepWebView()
        binding.overviewHandWritingToolView.run {
            resetUI()
            setRevokeBtnVisibility(false)
            setAreaOperationBtnVisibility(false)
        }
        binding.handWritingToolView.run {
            setRevokeBtnVisibility(false)
            setAreaOperationBtnVisibility(false)
        }
        binding.topicTrainingQuestionView.bindHandWritingTool(binding.handWritingToolView)
        binding.overviewHandWritingToolView.registerToolConfigChangeObserver { config ->
            if (_binding == null) return@registerToolConfigChangeObserver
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
        binding.topicTrainingQuestionView.setActiveQuestionChangingListener {
            // The time is settled and stashed before the active question changes, so it is
            // credited to the outgoing question.
            settleQuestionLearningTime("题目切换")
            stashActiveQuestionTime()
            if (currentStage == LearningStage.VARIANT) {
                settleCurrentAnswerCardItem()
            }
        }
        binding.topicTrainingQuestionView.setActiveQuestionChangedListener {
            settleQuestionLearningTime("题目状态更新")
            // The previous timer is discarded before the new question's timer starts, so no time
            // carries over.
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
        binding.webOverview.addJavascriptInterface(object {
            @JavascriptInterface
            fun onSelectionChanged(selectedText: String, boundsJson: String) {
                // JavaScript interface calls arrive off the main thread, so work is moved to the
                // UI thread. Calls are dropped when the fragment has no activity.
                activity?.runOnUiThread {
                    Log.d(TAG, "选区变化: text='$selectedText', bounds=$boundsJson")
                    // An empty selection neither updates nor hides the popup.
                    if (selectedText.isNotEmpty()) {
                        updateSelectionPopup(selectedText, boundsJson)
                    }
                }
            }

            @JavascriptInterface
            fun hideSelectionPopup() {
                activity?.runOnUiThread {
                    Log.d(TAG, "收到JS通知：隐藏选择弹窗")
                    hideSelectionPopup1()
                }
            }
        }, "AndroidBridge")
        setupWebViewSelectionListener()
        binding.layoutStagePanel.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            leftMargin = DensityUtil.dp2px(24f)
            rightMargin = DensityUtil.dp2px(24f)
        }
        // The default stage is rendered last, after every listener and bridge is in place.
        renderStage(LearningStage.defaultStage())
    }

    /**
     * 初始化概述页的手写绘制层。
     */
    private fun initOverviewHandwriting() {
        binding.webOverview.run {
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            setOnScrollChangedListener { _, scrollY ->
                _binding?.overviewHandwritingView?.translationY = -scrollY.toFloat()
            }
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    val binding = _binding ?: return
                    // The selection listener is set up again after every page load.
                    setupWebViewSelectionListener()
                    binding.webOverview.post { syncOverviewContentHeight() }
                    // These repeated measurements pick up a content height that is still growing
                    // after the page reports finished. A single sync right after load could size
                    // the stroke layer too short.
                    scheduleOverviewContentHeightSync(300)
                    scheduleOverviewContentHeightSync(800)
                    scheduleOverviewContentHeightSync(1500)
                }
            }
        }
        binding.overviewHandwritingView.apply {
            setCanDraw(true)
            openHandWrite()
            setOnTouchListener { _, event ->
                if (shouldRouteOverviewTouchToWebView(event)) {
                    dispatchOverviewTouchToWebView(event)
                } else {
                    if (event.actionMasked == MotionEvent.ACTION_UP ||
                        event.actionMasked == MotionEvent.ACTION_CANCEL
                    ) {
                        scheduleOverviewHandwritingNoteSave()
                    }
                    // Returning false leaves stylus strokes to the handwriting view itself. The
                    // save is only debounced here, on UP or CANCEL.
                    false
                }
            }
        }
        applyOverviewHandwritingConfig(binding.overviewHandWritingToolView.getHandWritingConfig())
    }

    /**
     * 判断概述页需要把哪些触摸交给网页内容处理。
     *
     * 手指、鼠标或未知指针交给网页滚动，手写笔继续进入笔迹层。
     */
    private fun shouldRouteOverviewTouchToWebView(event: MotionEvent): Boolean {
        // Only the first pointer's tool type decides the routing for the whole event.
        val toolType = event.getToolType(0)
        return toolType == MotionEvent.TOOL_TYPE_FINGER ||
            toolType == MotionEvent.TOOL_TYPE_MOUSE ||
            toolType == MotionEvent.TOOL_TYPE_UNKNOWN
    }

    /**
     * 将概述页触摸事件直接转发给 WebView 内部 View 触发滚动。
     */
    private fun dispatchOverviewTouchToWebView(event: MotionEvent): Boolean {
        val webEvent = MotionEvent.obtain(event)
        // The stroke layer is shifted by -scrollY, so its local Y is in content coordinates. This
        // converts it back to WebView viewport coordinates. For example, with scrollY 400, a touch
        // at viewport Y 100 arrives as 500 and is sent on as 100.
        webEvent.offsetLocation(0f, -binding.webOverview.scrollY.toFloat())
        return try {
            binding.webOverview.dispatchTouchEvent(webEvent)
        } finally {
            // Only the copy made by obtain is recycled. The original event still belongs to the
            // framework.
            webEvent.recycle()
        }
    }

    /**
     * 请求同步概述页 WebView 内容高度。
     */
    private fun scheduleOverviewContentHeightSync(delayMillis: Long = 0L) {
        // The same Runnable is posted without removing earlier posts, so each call adds another
        // run. The 300, 800 and 1500 ms posts from page load all fire, and extra posts from layout
        // changes add more.
        overviewHandler.postDelayed(overviewContentHeightRunnable, delayMillis)
    }

    /**
     * 按网页内容高度调整概述页笔迹层高度，让笔迹可书写到内容末尾。
     */
    private fun syncOverviewContentHeight() {
        val binding = _binding ?: return
        // Measuring is skipped while the overview is hidden, where its height would not be
        // meaningful.
        if (!binding.layoutOverviewContainer.isShown) return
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
            val jsHeightCss = rawHeight
                ?.trim()
                ?.trim('"')
                ?.toFloatOrNull()
                ?: return@evaluateJavascript
            // JavaScript reports CSS pixels, so the value is multiplied by the WebView scale. For
            // example, 1200 CSS px at scale 2.0 gives 2400 px. A null, quoted or non-numeric
            // result is trimmed first, and the sync is dropped if it still fails to parse.
            val jsHeightPx = (jsHeightCss * binding.webOverview.scale).toInt()
            val webContentHeightPx = (binding.webOverview.getContentHeight() * binding.webOverview.scale).toInt()
            val stableHeightPx = binding.layoutOverviewContainer.height
            // The layer is never shorter than the visible container, even when both content
            // measurements are 0.
            val contentHeightPx = max(max(jsHeightPx, webContentHeightPx), stableHeightPx)
            if (contentHeightPx <= 0) return@evaluateJavascript
            if (binding.overviewHandwritingView.height != contentHeightPx) {
                binding.overviewHandwritingView.layoutParams =
                    binding.overviewHandwritingView.layoutParams.apply {
                        height = contentHeightPx
                    }
                // The translation is reapplied after a resize so strokes stay aligned with the
                // current scroll position.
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
            // An empty list detaches the overview layer from the tool view while another stage is
            // shown.
            binding.overviewHandWritingToolView.setHandWritingViews(emptyList(), false)
        }
    }

    /**
     * 概述页同步操作动作、绘制类型、笔迹颜色和粗细。
     */
    private fun applyOverviewHandwritingConfig(config: HandWritingToolMoreConfig?) {
        binding.overviewHandwritingView.run {
            setActionType(if (config?.selectToolIndex == 1) 1 else 0)
            val graphicsTypeApplied = config?.drawGraphicsType?.let { setDrawType(it) }
            // A line type is used only when no graphics type is set.
            if (graphicsTypeApplied == null && config != null) {
                config.drawLineType?.let { setDrawType(it) }
            }
            // A colour of -1 leaves the colour unchanged. This return exits only the run block, so
            // the pen size below is still applied.
            val penColor = config?.penColorRes?.takeIf { it != -1 } ?: return@run
            setPenColor(penColor)
            setGeometryPaintColor(penColor)
        }
        val penSize = config?.penSize ?: return
        // A pen size of 0 or less is ignored.
        if (penSize > 0) {
            binding.overviewHandwritingView.setPaintSizeThreshold(penSize)
        }
    }

    /**
     * 延迟保存概述页手写笔迹，连续书写时只执行最后一次保存。
     */
    private fun scheduleOverviewHandwritingNoteSave() {
        // Removing the pending save first restarts the 500 ms wait on every stroke end.
        overviewHandler.removeCallbacks(overviewNoteSaveRunnable)
        overviewHandler.postDelayed(overviewNoteSaveRunnable, 500)
    }

    /**
     * 按当前概述笔记 key 保存概述页手写笔迹。
     */
    private fun persistOverviewHandwritingNote(): OverviewHandwritingSaveResult {
        return persistOverviewHandwritingNoteWithKey(overviewNoteKey())
    }
}
