package com.xh.aitutor.topictraining.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.android.bean.RequestFailBean
import com.xh.common.base1.BaseFragment
import com.xh.common.util.ToastUtils
import com.xh.questiontype.utils.QTMixedLayoutHelper
import org.json.JSONObject

class ExerciseFragment : BaseFragment(), IExerciseView {

    private val TAG = "ExerciseFragment"

    companion object {
        private const val QUESTION_KEY_SPLIT = "::"

        /**
         * parseQuestionKey only inverts this when questionId is non-empty and contains no "::".
         */
        fun buildQuestionKey(questionId: String, questionType: String): String {
            return "$questionId$QUESTION_KEY_SPLIT$questionType"
        }

        fun parseQuestionKey(questionKey: String): Pair<String, String>? {
            val idx = questionKey.indexOf(QUESTION_KEY_SPLIT)
            // Both the missing-separator case (-1) and a leading separator (0, empty id) return
            // null. The split is at the first "::", so "q12::3" gives ("q12", "3") and "a::b::c"
            // gives ("a", "b::c").
            if (idx <= 0) return null
            return Pair(questionKey.substring(0, idx), questionKey.substring(idx + QUESTION_KEY_SPLIT.length))
        }
    }

    private lateinit var cluster: QuestionCluster

    private val overviewTimer = StageTimer()
    private val questionTimer = StageTimer()
    private val questionLearningTimer = StageTimer()

    private val overviewHandler = Handler(Looper.getMainLooper())
    private val questionAttemptTimeMs = mutableMapOf<String, Long>()
    private var learningTimerQuestionId: String = ""
    private var learningTimerQuestionType: String = ""
    private var isInitialRenderPhase = true
    /**
     * Fires on every layout pass but acts only once. The first layout after the binding exists
     * ends the initial render phase and wires the buttons.
     */
    private val overviewLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (isInitialRenderPhase && _binding != null) {
            isInitialRenderPhase = false
            setupButtonClickListeners()
        }
    }
    /**
     * Re-posts itself every 250 ms only while the stage stays OVERVIEW and the view exists. A
     * stage change or a destroyed view ends the loop without an explicit remove.
     */
    private val overviewContentHeightRunnable = object : Runnable {
        override fun run() {
            if (isInitialRenderPhase || _binding == null) return
            if (currentStage != LearningStage.OVERVIEW) return
            updateQuestionAreaByVisualBottom()
            overviewHandler.postDelayed(this, 250L)
        }
    }
    private val overviewNoteSaveRunnable = Runnable {
        if (_binding != null) {
            persistOverviewHandwritingNote()
        }
    }

    override fun layoutId(): Int = R.layout.fragment_exercise

    private var currentStage: LearningStage = LearningStage.OVERVIEW

    private var _binding: FragmentExerciseBinding? = null
    private fun getBinding() = requireNotNull(_binding) { "View is not available" }

    private var selectionPopupView: android.view.View? = null
    private var isSelectionPopupVisible = false

    private fun parseSelectionBounds(jsonString: String): SelectionBounds? {
        return try {
            var cleanJson = jsonString.trim()
            // The bounds may arrive as a quoted JSON string literal. The outer quotes are
            // stripped, then \" is unescaped before \\. Missing keys fall back to 0, and any parse
            // error yields null.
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

    private fun positionSelectionPopup(popupButton: android.view.View, bounds: SelectionBounds) {
        val binding = _binding ?: return
        val webView = binding.webOverview  // ✅ 获取 WebView

        popupButton.measure(
            android.view.View.MeasureSpec.UNSPECIFIED,
            android.view.View.MeasureSpec.UNSPECIFIED
        )

        val buttonWidth = popupButton.measuredWidth.coerceAtLeast(resources.getDimensionPixelSize(R.dimen.dp_80))
        val buttonHeight = popupButton.measuredHeight.coerceAtLeast(resources.getDimensionPixelSize(R.dimen.dp_32))

        Log.d(TAG, "按钮尺寸: ${buttonWidth}x${buttonHeight}")
        Log.d(TAG, "选区边界(CSS像素): (${bounds.left},${bounds.top})-(${bounds.right},${bounds.bottom})")

        // ✅ 关键：获取 WebView 的 scale，将 CSS 像素转换为 dp
        val scale = webView.scale
        Log.d(TAG, "WebView scale: $scale")

        // ✅ 转换坐标：CSS 像素 → dp
        val selectionLeftDp = bounds.left * scale
        val selectionTopDp = bounds.top * scale
        val selectionRightDp = bounds.right * scale

        // ✅ 获取 WebView 在 rootLayout 中的偏移
        val webViewLocation = IntArray(2)
        webView.getLocationInWindow(webViewLocation)
        val rootLocation = IntArray(2)
        binding.rootExercise.getLocationInWindow(rootLocation)
        // This offset moves WebView-relative positions into rootExercise's coordinate space.
        val webViewOffsetXDp = webViewLocation[0] - rootLocation[0]
        val webViewOffsetYDp = webViewLocation[1] - rootLocation[1]

        Log.d(TAG, "WebView偏移(dp): ($webViewOffsetXDp,$webViewOffsetYDp)")

        // ✅ 计算选区中心（dp）
        val selectionCenterXDp = (selectionLeftDp + selectionRightDp) / 2f
        val selectionTopDpAbs = webViewOffsetYDp + selectionTopDp

        // ✅ 弹窗位置：居中，在选区上方 8dp
        val desiredLeftDp = selectionCenterXDp + webViewOffsetXDp - buttonWidth / 2f
        val desiredTopDp = selectionTopDpAbs - buttonHeight - resources.getDimensionPixelSize(R.dimen.dp_8)

        // 边界约束
        val maxX = resources.displayMetrics.widthPixels - buttonWidth
        val finalLeftDp = desiredLeftDp.coerceIn(0f, maxX.toFloat())
        // Only the top is kept on screen. The bottom edge is not clamped.
        val finalTopDp = desiredTopDp.coerceAtLeast(0f)

        Log.d(TAG, "最终位置(dp): ($finalLeftDp,$finalTopDp)")

        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            this.leftMargin = finalLeftDp.toInt()
            this.topMargin = finalTopDp.toInt()
        }
        popupButton.layoutParams = params
    }

    private fun hideSelectionPopup1() {
        // The visibility flag gates everything, so calling this again or after a reset does
        // nothing.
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
            getBinding().webOverview.evaluateJavascript("window.getSelection().removeAllRanges();", null)
        } catch (e: Exception) {
            Log.e(TAG, "清除选区失败", e)
        }
    }

    private fun updateSelectionPopup(selectedText: String, boundsJson: String) {
        // 先安全检查：如果弹窗存在且有效，才更新位置
        if (isSelectionPopupVisible && selectionPopupView != null) {
            // 确保 binding 非空，避免在 onDestroyView 后执行
            if (_binding == null) return

            // The existing popup is reused. The listener is rebound each time so a click sends the
            // latest selected text, not the text from when the popup was first shown.
            selectionPopupView?.let { popup ->
                // 清理文本中的转义引号
                val cleanText = selectedText.replace("\"", "")
                (popup as? TextView)?.text = "问AI"
                popup.setOnClickListener {
                    sendSelectedTextToChat(cleanText)
                    hideSelectionPopup1()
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

    private fun sendSelectedTextToChat(selectedText: String) {
        // Outside TopicTrainingActivity this returns silently. A missing chat fragment shows a
        // toast instead.
        val activity = activity as? TopicTrainingActivity ?: return
        val chatFragment = activity.chatFragment
        if (chatFragment == null) {
            ToastUtils.showShort("聊天组件未就绪")
            return
        }
        chatFragment.receiveText(selectedText)
    }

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
        // An idle timer shows "--" rather than 0s.
        if (timer.state == StageTimer.State.IDLE) return "--"
        return "${timer.currentElapsedSeconds()}s"
    }

    override fun onDestroyView() {
        if (currentStage == LearningStage.VARIANT) {
            // Runs first, while the binding still exists.
            settleCurrentAnswerCardItem()
        }
        // Pending callbacks are removed before the final note save, so no delayed save runs after
        // teardown.
        overviewHandler.removeCallbacks(overviewContentHeightRunnable)
        overviewHandler.removeCallbacks(overviewNoteSaveRunnable)
        persistOverviewHandwritingNote()
        _binding?.webOverview?.viewTreeObserver?.removeOnGlobalLayoutListener(overviewLayoutListener)

        // ✅ 清理选区弹窗
        hideSelectionPopup1()
        selectionPopupView = null

        val overviewSeconds = overviewTimer.stopAndGetSeconds()
        // Overview time is reported only when at least one second was measured.
        if (overviewSeconds > 0) {
            Log.d("StageTimer", "onDestroyView 兜底上报概要 ${overviewSeconds}s")
            reportOverviewTime(overviewSeconds)
        }

        settleQuestionLearningTime("页面销毁")
        questionTimer.discard()
        questionLearningTimer.discard()

        // ✅ 重置混合渲染模式
        activity?.let { QTMixedLayoutHelper.resetMixedMode(it) }

        // ✅ 释放 TopicTrainingQuestionView 内部资源
        _binding?.topicTrainingQuestionView?.release()

        // ✅ 销毁 topicTrainingQuestionView
        _binding?.topicTrainingQuestionView?.destroy()

        _binding?.webOverview?.setOnScrollChangedListener(null)        // 清除画布滚动监听器
        // The page client is replaced before the blank load, so that load doesn't pass through the
        // previous client's callbacks.
        _binding?.webOverview?.webViewClient = WebViewClient()        // 清除WebViewClient
        _binding?.webOverview?.stopLoading()                               // 停止加载
        _binding?.webOverview?.loadUrl("about:blank")                     // 清空WebView内容
        _binding?.overviewHandwritingView?.release()                       // 释放overviewHandwritingView资源

        // ✅ 释放解析步骤WebView
        _binding?.webSolutionStep?.stopLoading()
        _binding?.webSolutionStep?.loadUrl("about:blank")
        // Cleared before super.onDestroyView. Every runnable and listener above checks _binding,
        // so late callbacks become no-ops.
        _binding = null
        questionAttemptTimeMs.clear()
        learningTimerQuestionId = ""
        learningTimerQuestionType = ""
        super.onDestroyView()
    }

    private fun resolvePayloadScene(targetSceneType: Int): Int {
        // Only scene 4 is remapped, to 2. Every other value passes through unchanged.
        return when (targetSceneType) {
            4 -> 2
            else -> targetSceneType
        }
    }

    override fun httpFailed(requestFailBean: RequestFailBean) {}

    /**
     * Always allows finishing. No state is checked.
     */
    fun canFinishTraining(): Boolean = true

    override fun getBundleData() {

    }
}
