package com.xh.aitutor.topictraining.ui

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.xh.aitutor.R
import com.xh.aitutor.databinding.FragmentExerciseBinding
import com.xh.aitutor.topictraining.model.AnswerSummaryResponse
import com.xh.aitutor.topictraining.model.StageTimer
import com.xh.aitutor.topictraining.model.TopicQuestionItemResponse
import com.xh.aitutor.topictraining.model.TopicTrainingAnswerPayloadMapper
import com.xh.aitutor.topictraining.model.TopicTrainingTimerModel
import com.xh.aitutor.topictraining.view.OverviewWebView
import com.xh.aitutor.topictraining.view.TopicTrainingActiveQuestionTarget
import com.xh.common.base.XHApplication
import com.xh.common.base1.BaseFragment
import com.xuehai.provider.core.db.CPVDUserData

// This file shows one part of the class ExerciseFragment: answer resolution, timing of question
// attempts, and the text-selection popup with its WebView hooks. The members it uses that other
// parts declare are:
// private val binding: FragmentExerciseBinding
// private fun startQuestionTimerForActiveQuestion(logMessage: String)
// private fun parseSelectionBounds(jsonString: String): SelectionBounds?
// private fun positionSelectionPopup(popupButton: View, bounds: SelectionBounds)
// private fun hideSelectionPopup1()
// private fun sendSelectedTextToChat(selectedText: String)
class ExerciseFragment : BaseFragment(), IExerciseView {

    private lateinit var questionTimer: StageTimer
    private var _binding: FragmentExerciseBinding? = null
    private lateinit var timerModel: TopicTrainingTimerModel
    private lateinit var questionAttemptTimeMs: MutableMap<String, Long> // question_id -> total ms
    private lateinit var localAnswerCache: Map<String, AnswerSummaryResponse>

    private var selectionPopupView: View? = null
    private var isSelectionPopupVisible = false

    private fun resolveAnswerForQuestion(
        item: TopicQuestionItemResponse,
        allItems: List<TopicQuestionItemResponse>
    ): AnswerSummaryResponse? {
        // A blank parent id and "0" both mean the item has no parent, so it is treated as a
        // top-level question.
        val parentQuestionId = item.parentQuestionId.takeIf { !it.isNullOrBlank() && it != "0" }
        if (parentQuestionId != null) {
            val parentAnswer = allItems
                .firstOrNull { it.questionId == parentQuestionId }
                ?.answer

            val childPayload = TopicTrainingAnswerPayloadMapper.resolvePayloadForQuestion(
                parentAnswer?.answerContent,
                item.questionId
            )
            // The parent's whole answer is returned, not just the child's part. Callers must pick
            // the child's payload out of answerContent themselves. If the parent holds nothing for
            // this child, the item's own answer is used instead.
            if (childPayload != null) {
                return parentAnswer
            }
        }

        return item.answer
    }

    private fun userId(): String {
        // Returns an empty string when no user is stored.
        return CPVDUserData.getUser(XHApplication.mContext)?.userId?.toString().orEmpty()
    }

    private fun sessionId(): Int {
        // Returns 0 when the host is not a TopicTrainingActivity.
        return (activity as? TopicTrainingActivity)?.currentSessionId ?: 0
    }

    private fun reportOverviewTime(deltaSeconds: Int, onLoaded: ((Boolean) -> Unit)? = null) {
        timerModel.reportOverviewTime(
            userId = userId(),
            sessionId = sessionId(),
            deltaSeconds = deltaSeconds,
            onLoaded = onLoaded
        )
    }

    // 停止当前题目计时，并把本段用时累加到该题的作答总用时
    private fun stashActiveQuestionTime(
        explicitTarget: TopicTrainingActiveQuestionTarget? = null,
    ): Long {
        if (questionTimer.state == StageTimer.State.IDLE) return 0L

        val currentElapsed = questionTimer.currentElapsedMs()
        // The timer is discarded before the target is looked up. This way it stops even when no
        // target can be found. In that case the elapsed time is returned but not added to any
        // total.
        questionTimer.discard()

        val target = explicitTarget ?: binding.topicTrainingQuestionView.activeQuestionTarget
            ?: run {
                return currentElapsed
            }

        val timerQuestionId = resolveTimerQuestionId(target)
        // A blank id or zero elapsed time adds nothing. For example, a stored 12000 ms plus a 3500
        // ms stretch gives 15500 ms.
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
        // Seeding happens only once per id, so time already added by stashActiveQuestionTime is
        // never overwritten by a later seed.
        if (timerQuestionId.isBlank() || questionAttemptTimeMs.containsKey(timerQuestionId)) return

        // For a composite child, the seed answer comes from the first rendered target, the same
        // one resolveTimerQuestionId falls back to.
        val compositeChildSeedAnswer = if (target.isCompositeChild()) {
            binding.topicTrainingQuestionView.renderedQuestionTargets
                .firstOrNull()
                ?.second
                ?.answer
        } else {
            null
        }

        // The largest of the known totals wins. For example, a cached 40 s and a source 55 s seed
        // 55000 ms. A negative value is clamped to 0.
        val seedSeconds = listOfNotNull(
            localAnswerCache[timerQuestionId]?.totalTimeSeconds,
            target.sourceItem?.answer?.totalTimeSeconds,
            compositeChildSeedAnswer?.totalTimeSeconds
        ).maxOrNull() ?: 0

        questionAttemptTimeMs[timerQuestionId] = seedSeconds.coerceAtLeast(0) * 1000L
    }

    private fun completeQuestionTimeSubmission(questionId: String) {
        val totalMs = questionAttemptTimeMs[questionId] ?: 0L
        // Integer division truncates, so 15500 ms is logged as 15 s.
        val totalSeconds = (totalMs / 1000L).toInt()
        Log.d(
            "StageTimer",
            "答案提交成功，本次作答总用时 ${totalSeconds}s，question_id=$questionId"
        )
    }

    private fun resumeQuestionAttempt(questionId: String) {
        // This does nothing once the view is gone, or when another question has become active
        // since the submission.
        val activeTarget = _binding?.topicTrainingQuestionView?.activeQuestionTarget ?: return
        if (resolveTimerQuestionId(activeTarget) != questionId) return

        val renderType = activeTarget.question.sceneType
        // Only scene type 1 restarts the timer after a failed submission.
        if (renderType == 1) {
            startQuestionTimerForActiveQuestion("答案提交失败，继续作答计时")
        }
    }

    private fun resolveTimerQuestionId(target: TopicTrainingActiveQuestionTarget?): String {
        val sourceItem = target?.sourceItem ?: return ""
        // Composite children share one timer id with their parent, so their time is added to the
        // parent's total. If no parent id is set, the first rendered target's question id is used.
        // This returns an empty string when there is no source item, and callers skip blank ids.
        if (target.isCompositeChild().not()) {
            return sourceItem.questionId
        }

        val parentQuestionId = sourceItem.parentQuestionId.takeIf { !it.isNullOrBlank() && it != "0" }
        if (parentQuestionId != null) {
            return parentQuestionId
        }

        return binding.topicTrainingQuestionView.renderedQuestionTargets
            .firstOrNull()
            ?.second
            ?.questionId
            .orEmpty()
    }

    // 设置 WebView 文本选择监听
    private fun setupWebViewSelectionListener() {
        val webView = _binding?.webOverview ?: return
        
        // 启用 JavaScript 和 DOM 存储
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        
        Log.d("ExerciseFragment", "开始注入JavaScript函数")
        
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
        
        // The script defines its functions on the window of the page loaded at this moment. An
        // empty selection asks AndroidBridge to hide the button right away. A non-empty one
        // reports its text and bounds only after 300 ms without further changes. Both calls are
        // skipped when AndroidBridge is not present.
        webView.evaluateJavascript(script, null)
        
        // 监听长按事件
        webView.setOnLongClickListener {
            Log.d("ExerciseFragment", "WebView长按事件触发")
            // 延迟检查选中文本（给选择操作时间完成）
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("ExerciseFragment", "延迟300ms后检查选中文本")
                checkAndShowSelectionPopup()
            }, 300)
            // Returning false lets the WebView's own long-press text selection go ahead. The 300
            // ms delay gives that selection time to exist before it is read.
            false  // 让系统继续处理选择事件
        }
    }

    // 检查并显示选中文本弹窗
    private fun checkAndShowSelectionPopup() {
        val webView = binding.webOverview
        Log.d("ExerciseFragment", "checkAndShowSelectionPopup 被调用")
        
        // 获取选中文本
        webView.evaluateJavascript("window.getSelectedText()") { result ->
            Log.d("ExerciseFragment", "JavaScript返回: '$result'")
            // evaluateJavascript returns a JSON-encoded string, so an empty selection arrives as
            // two quote characters or as "null".
            if (result != null && result.isNotEmpty() && result != "null" && result != "\"\"") {
                // 去除引号
                val text = result.replace("\"", "")
                Log.d("ExerciseFragment", "检测到选中文本: $text")
                showSelectionPopup(text)
            } else {
                Log.d("ExerciseFragment", "没有选中文本或文本为空")
                hideSelectionPopup1()
            }
        }
    }

    // 显示"问AI"按钮
    private fun showSelectionPopup(selectedText: String) {
        // While the button is shown, new selections neither replace it nor update the text it was
        // built with.
        if (isSelectionPopupVisible) {
            Log.d("ExerciseFragment", "弹窗已显示，跳过")
            return
        }
        
        // This returns if the fragment has detached or its view has been destroyed.
        val ctx = context ?: return
        val binding = _binding ?: return
        val webView = binding.webOverview
        
        Log.d("ExerciseFragment", "开始创建'问AI'按钮，文本: $selectedText")
        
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
                sendSelectedTextToChat(selectedText.replace("\"", ""))
                hideSelectionPopup1()
            }
        }
        
        // 按钮宽高自适应内容
        popupButton.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        
        // 将弹窗添加到根视图
        binding.rootExercise.addView(popupButton)
        // The button is marked visible before its bounds arrive. Until positioning succeeds, it
        // stays wherever the layout placed it.
        selectionPopupView = popupButton
        isSelectionPopupVisible = true
        Log.d("ExerciseFragment", "'问AI'按钮已添加到布局")
        
        // 获取选中文本的实际位置（相对于 WebView）
        webView.evaluateJavascript("window.getSelectionBounds()") { boundsJson ->
            // 在UI线程执行UI操作
            activity?.runOnUiThread {
                try {
                    Log.d("ExerciseFragment", "收到边界数据: $boundsJson")
                    val bounds = parseSelectionBounds(boundsJson)
                    if (bounds != null) {
                        positionSelectionPopup(popupButton, bounds)
                        Log.d("ExerciseFragment", "按钮定位成功")
                    } else {
                        Log.e("ExerciseFragment", "解析边界失败")
                    }
                } catch (e: Exception) {
                    // A positioning failure is only logged, and the button stays visible.
                    Log.e("ExerciseFragment", "定位选择弹窗失败", e)
                }
            }
        }
    }

}
