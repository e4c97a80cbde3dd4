package com.xh.aitutor.topictraining.ui

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.xh.aitutor.R
import com.xh.aitutor.topictraining.model.GenerateReportRequest
import com.xh.aitutor.topictraining.model.ModuleCardResponse
import com.xh.aitutor.topictraining.model.ReportResponse
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.android.bean.BusinessErrorMsgBean
import com.xh.android.bean.RequestFailBean
import com.xh.common.base1.BaseFragment
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.xhcore.common.util.JsonUtil

class ExerciseFragment : BaseFragment(), IExerciseView {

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
    // The script keeps text selectable but blocks the long-press menu in the capture phase. Fifty
    // milliseconds after a new non-empty selection, it removes and re-adds the same range. An
    // emptied selection resets the last-seen text, so reselecting the same words triggers again.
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

    // lastIndexOf puts the script before the final </body>, so earlier </body> text inside the
    // content is left alone. Both checks ignore case, so the index is never -1 in this branch.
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

  private val answerModel = TopicTrainingResourceModel()

  var currentTopicDetail: TopicDetailItemResponse? = null
  private var pendingSolutionLectureUrl: String? = null
  private var pendingSolutionResourceType = 0

  fun showTopicTrainingReportDialog(updateStage:Boolean = true,onDialogDismissed: (() -> Unit)? = null) {
    val sessionIdVal = sessionId()
    // A session id of zero or below never reaches the server; the user only sees a toast.
    if (sessionIdVal <= 0) {
      Toast.makeText(context, getString(R.string.topic_training_report_session_invalid), Toast.LENGTH_SHORT).show()
      return
    }
    // The name is captured before the request, so the dialog shows the topic current at call time.
    // currentTopicDetail wins over the activity's selected topic.
    val topicName =
      currentTopicDetail?.catalogName ?: (activity as? TopicTrainingActivity)?.selectedTopic?.catalogName

    answerModel.generateReport(
        userId(),
        GenerateReportRequest(sessionIdVal),
      object : AbstractOnApiListener<ReportResponse?>() {
        override fun onSuccess(data: ReportResponse?) {
          // A null body counts as failure: no dialog and no stage change.
          if (data == null) {
            Toast.makeText(context, getString(R.string.topic_training_report_generate_failed), Toast.LENGTH_SHORT).show()
            return
          }
          showReportDialog(data, topicName,onDialogDismissed)
          // The stage moves to REPORT only after the dialog is shown, and only when updateStage is
          // true.
          if (updateStage){
            (activity as? TopicTrainingActivity)?.curStep = TopicStage.REPORT.type
            (activity as? TopicTrainingActivity)?.setChatStatus()
          }
        }

        override fun onError(requestFailBean: RequestFailBean?) {
          val msg =
            requestFailBean?.businessErrorMsg?.let {
              // businessErrorMsg is parsed as JSON. A missing field or a null msg falls back to
              // the generic failure text.
              JsonUtil.parseObject(it, BusinessErrorMsgBean::class.java).msg
            } ?: getString(R.string.topic_training_report_generate_failed)
          Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
      },
    )
  }

  private fun showReportDialog(report: ReportResponse, topicName: String?,onDialogDismissed: (() -> Unit)? = null) {
    // If the fragment has no context, no dialog is built, so onDialogDismissed is never called.
    val ctx = context ?: return
    val dialog = Dialog(ctx)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val root = LayoutInflater.from(ctx).inflate(R.layout.dialog_topic_training_report, null, false)
    dialog.setContentView(root)
    dialog.setCanceledOnTouchOutside(true)

    bindTopicTrainingReportDialog(root, dialog, report, topicName)
    // This runs for every dismissal path: the close button, the action button and an outside
    // touch.
    dialog.setOnDismissListener {
      onDialogDismissed?.invoke()
    }

    dialog.show()
    dialog.window?.let { w ->
      w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
      w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
      w.setDimAmount(0.6f)
      // The width is 55% of the screen, so 1920 px gives 1056 px. The height follows the content.
      w.setLayout((resources.displayMetrics.widthPixels * 0.55f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }
  }

  private fun bindTopicTrainingReportDialog(root: View, dialog: Dialog, report: ReportResponse, topicName: String?) {
    topicName?.let { root.findViewById<TextView>(R.id.tv_report_topic_title).text = it }
    val topInfo = report.top_info

    topInfo?.let { info ->
      root.findViewById<TextView>(R.id.tv_report_total_duration).text = info.total_study_time
      val avgSec = info.avg_answer_seconds
      val layoutAvg = root.findViewById<View>(R.id.layout_report_avg_duration)
      // The row is shown only for a positive seconds value, but its text comes from the
      // preformatted avg_answer_time.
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

    // Only the first card per module key is bound. A key with no card leaves that section as
    // inflated.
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
    // Any module other than "example" or "variant", including "overview", gets the green style.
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

  private fun formatReportModuleDuration(value: String): SpannableStringBuilder {
    val prefix = getString(R.string.topic_training_report_module_duration)
    // The single space separates the two spans and stays unstyled. For a 2-character prefix, [0,2)
    // is 14 dp normal and [3,end) is 24 dp bold.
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

  private fun showSolutionStepPanel(explainContent: String, lectureUrl: String, resourceType: Int) {
    // 步骤面板高度：占页面高度的70%
    val totalHeight = binding.rootExercise.height
    // This reads the root's measured height at call time. An unlaid-out root gives 0 and a
    // zero-height panel; 1200 px gives 840 px.
    val panelHeight = (totalHeight * 0.7f).toInt()

    // 设置步骤面板高度
    val layoutParams = binding.layoutSolutionStepPanel.layoutParams as FrameLayout.LayoutParams
    layoutParams.height = panelHeight
    binding.layoutSolutionStepPanel.layoutParams = layoutParams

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

}
