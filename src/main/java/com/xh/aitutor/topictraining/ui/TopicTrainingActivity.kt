/*
 * Runs the topic training screen, which has a chat pane, an exercise pane shown beside it at some
 * steps, and a knowledge tree panel that slides over both. When a topic is picked, the request
 * passes a check for unsaved exercise work, then clears the cached topic state, and the resource
 * model creates or restores a session whose response refreshes both fragments. The current step is
 * stored on the presenter, and setting it through curStep shows or hides the exercise pane and
 * recomputes the column widths. A global layout listener tracks the soft keyboard and moves the
 * window between edge-to-edge and resized layout. A subscription denial freezes all input, and a
 * forced draft snapshot saved at that point is handed back to the fragments when the same topic's
 * session is restored.
 */
package com.xh.aitutor.topictraining.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.tencent.matrix.trace.core.AppMethodBeat
import com.xh.aitutor.R
import com.xh.aitutor.common.SystemUiController
import com.xh.aitutor.topictraining.bean.QuestionContextBean
import com.xh.aitutor.topictraining.model.Catalog
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.SessionCreateResponse
import com.xh.aitutor.topictraining.model.TopicDetailItemResponse
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingContext
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftSnapshot
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftStore
import com.xh.aitutor.topictraining.model.TopicTrainingForcedSaveResult
import com.xh.aitutor.topictraining.model.TopicTrainingResourceModel
import com.xh.aitutor.topictraining.presenter.TopicTrainingPresenter
import com.xh.aitutor.topictraining.view.ContextTipsSelectionView
import com.xh.android.base.BaseActivity
import com.xh.android.bean.RequestFailBean
import com.xh.common.base.XHApplication
import com.xh.common.networkapi.listener.AbstractOnApiListener
import com.xh.xhcore.common.util.DensityUtil
import com.xh.xhcore.common.util.XHScreenUtil
import com.xuehai.provider.core.db.CPVDUserData

/**
 * 专题训练页面
 */
class TopicTrainingActivity : BaseActivity(), ITopicTrainingView {

    /**
     * Created lazily by initKnowledgeTree and added to the tree container, so it stays null until
     * the tree is first opened.
     */
    private var knowledgeTreeFragment: KnowledgeTreeFragment? = null

    private var clXh: ConstraintLayout? = null
    /**
     * Tracks whether ll_knowledge_tree_panel is shown. toggleKnowledgeTree flips it,
     * showKnowledgeTree sets it, and outside taps close the panel only while it is true.
     */
    private var isKnowledgeTreeVisible = false
    /**
     * Last keyboard state recorded. prepareLayoutForKeyboardVisible sets it to true ahead of time,
     * and only the layout listener or the restore runnable clears it. This keeps hideSystemUI from
     * drawing behind the navigation bar while a keyboard may still be on screen.
     */
    private var wasKeyboardVisible = false
    /**
     * Kept so that onDestroy can remove this exact listener instance from the view tree observer.
     */
    private var keyboardLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var ivToggleKnowledgeTree: ImageView? = null
    private var contextTipsSelectionView: ContextTipsSelectionView? = null
    /**
     * Held so that a second request made while the dialog is showing is ignored, and so onDestroy
     * can dismiss it. The dialog's dismiss listener sets it back to null.
     */
    private var pendingChangesDialog: TopicTrainingPendingChangesDialog? = null

    /**
     * Both fragments are declared in the layout XML and are only looked up in initFragment. They
     * are null before that, and also when the cast fails.
     */
    var chatFragment: ChatFragment? = null
        private set

    var exerciseFragment: ExerciseFragment? = null
        private set

    // 当前选中的专题
    var selectedTopic: TopicTrainingContext? = null

    // 当前会话ID（由SessionCreate返回）
    var currentSessionId: Int = 0

    // 缓存知识点详情
    private var cachedTopicDetail: TopicDetailItemResponse? = null

    /**
     * Book id of the detail held in cachedTopicDetail. The cache is reused only when this matches
     * the selected topic's book id, and an empty value means nothing is cached.
     */
    private var cachedBookId: String = ""

    /**
     * Stops parallel topic detail requests. A call that arrives while a request is in flight is
     * dropped, and its onLoaded never runs.
     */
    private var isLoadingTopicDetail = false

    /**
     * Set only by freezeForSubscriptionDeny and never cleared here. From then on every touch and
     * the back key are swallowed.
     */
    private var isSubscriptionLocked = false

    /**
     * Holds a draft taken from the store only while the session-created callback passes it to both
     * fragments. It is null again once that callback finishes.
     */
    private var pendingForcedDraftSnapshot: TopicTrainingForcedDraftSnapshot? = null

    private val resourceModel = TopicTrainingResourceModel()

    /**
     * Backed by the presenter, so it reads as empty when there is no presenter. The setter
     * re-evaluates this activity's exercise pane and widths, and then the chat fragment's own
     * state. The chat update is skipped while chatFragment is still null.
     */
    var curStep: String
        get() {
            return (presenter as TopicTrainingPresenter?)?.curStep ?: ""
        }
        set(step) {
            (presenter as TopicTrainingPresenter?)?.curStep = step
            this.setCurStatus()
            chatFragment?.setCurStatus()

        }
    /**
     * The catalog that performTopicSelected stores on the presenter.
     */
    val topic: Catalog?
        get() {
            return (presenter as TopicTrainingPresenter?)?.curCatalog
        }

    /**
     * Null whenever the exercise fragment is missing.
     */
    val currentExerciseQuestionContext: QuestionContextBean?
        get() = exerciseFragment?.getCurrentQuestionContext()

    override fun initPresenter(): TopicTrainingPresenter {
        return TopicTrainingPresenter()
    }

    /**
     * The order of these calls matters. curStep is set before initFragment, so only the activity's
     * layout reacts to it at this point. handleIntentData then writes the step again straight onto
     * the presenter. The widths are recomputed in a post because rootView has no width until its
     * first layout, and applyTopicTrainingColumnWidths returns early on zero.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = resources.getColor(R.color.color_f7fbff, theme)
        } else {
            // Before Lollipop the status bar colour cannot be set, so the bar is made translucent
            // instead.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
        hideSystemUI()
        initViews()
        applyStatusBarSpacing()
        curStep = TopicStage.SPECIAL.type
        initFragment()
        observeKeyboardVisibility()
        handleIntentData()
        rootView.post {
            setCurStatus()
        }
    }
    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
        AppMethodBeat.at(this, hasFocus)
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_topic_training
    }

    /**
     * 处理返回键
     */
    override fun onBackPressed() {
        // Back does nothing while the screen is locked, so leaving is left to the subscription
        // exit flow.
        if (isSubscriptionLocked) {
            return
        }
        handleExitRequest()
    }

    /**
     * Returning true while locked consumes every touch before any child can see it. On ACTION_DOWN
     * only, the tree is closed first and the keyboard is hidden second. The event still reaches
     * the children afterwards, so a tap outside the tree both closes it and acts on whatever view
     * was tapped.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isSubscriptionLocked) {
            return true
        }
        if (ev.action == MotionEvent.ACTION_DOWN) {
            hideKnowledgeTreeWhenTouchOutside(ev)
            hideKeyboardWhenTouchOutsideInput(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The pending restore runnable and the layout listener are removed before destruction, so
     * neither can touch the window afterwards. The dialog and the selection overlay are released
     * for the same reason.
     */
    override fun onDestroy() {
        rootView.removeCallbacks(restoreLayoutAfterKeyboardHiddenRunnable)
        keyboardLayoutListener?.let {
            rootView.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        keyboardLayoutListener = null
        pendingChangesDialog?.dismiss()
        pendingChangesDialog = null
        contextTipsSelectionView?.let {
            (findViewById<FrameLayout>(R.id.root_topic_training))?.removeView(it)
        }
        contextTipsSelectionView = null
        super.onDestroy()
    }

    private fun hideSystemUI() {
        // Draws behind the navigation bar only when neither the recorded nor the measured state
        // shows a keyboard. This keeps the resized layout in place while the keyboard is up.
        applySystemUi(drawBehindNavigationBar = !wasKeyboardVisible && !isKeyboardCurrentlyVisible())
    }

    private fun applySystemUi(drawBehindNavigationBar: Boolean) {
        // SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists only from API 23, so older versions pass 0.
        val lightStatusBarFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            0
        }
        SystemUiController.hideNavigationBar(
            this,
            lightStatusBarFlag,
            true,
            R.id.root_topic_training,
            drawBehindNavigationBar,
            false
        )
    }

    /**
     * Adds the status bar height once, from onCreate only; a second call would add the offset
     * again. The main layout gets extra padding and the other views get extra top margin. For
     * example, a 24dp bar at density 2 adds 48px to each of them.
     */
    private fun applyStatusBarSpacing() {
        val statusBarHeight = getStatusBarHeight()
        // getStatusBarHeight gives 0 when the dimen resource is missing, and then nothing is
        // shifted.
        if (statusBarHeight <= 0) return
        addTopPadding(findViewById(R.id.layout_topic_training_main), statusBarHeight)
        addTopMargin(findViewById(R.id.iv_close), statusBarHeight)
        addTopMargin(findViewById(R.id.iv_toggle_knowledge_tree), statusBarHeight)
        addTopMargin(findViewById(R.id.ll_knowledge_tree_panel), statusBarHeight)
        addTopMargin(findViewById(R.id.cl_xh), statusBarHeight)
    }

    private fun addTopPadding(view: View?, extraTop: Int) {
        if (view == null) return
        view.setPadding(
            view.paddingLeft,
            view.paddingTop + extraTop,
            view.paddingRight,
            view.paddingBottom
        )
    }

    private fun addTopMargin(view: View?, extraTop: Int) {
        // Null views, and views whose params are not MarginLayoutParams, are left as they are.
        // Assigning layoutParams again is what makes the margin change take effect.
        val params = view?.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        params.topMargin += extraTop
        view.layoutParams = params
    }

    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the platform has no dimen with this name.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * When nothing has focus, the root view's window token is used instead, and with no token at
     * all there is nothing to hide. Taps on the send button or inside the focused EditText keep
     * the keyboard open. In other cases, if a keyboard is or was up, or an EditText has focus, the
     * layout is switched to resized mode, focus is cleared, the keyboard is hidden and a restore
     * is scheduled.
     */
    private fun hideKeyboardWhenTouchOutsideInput(event: MotionEvent) {
        val focusedView = currentFocus
        val windowToken = focusedView?.windowToken
            ?: findViewById<View>(R.id.root_topic_training)?.windowToken
            ?: return
        val keyboardVisible = wasKeyboardVisible || isKeyboardCurrentlyVisible()
        val editText = focusedView as? EditText
        val btnSendQuestion =
            chatFragment?.view?.findViewById<View>(R.id.btn_send_question)
        // A tap on the send button must not close the keyboard, so that focus and the typed text
        // are still there when its click runs.
        if (btnSendQuestion != null && isTouchInsideView(event, btnSendQuestion)) {
            return
        }
        if (editText != null) {
            // Both sides use raw screen coordinates. The ranges include their ends, so a touch
            // exactly on the right or bottom edge counts as inside.
            val location = IntArray(2)
            editText.getLocationOnScreen(location)
            val left = location[0]
            val top = location[1]
            val right = left + editText.width
            val bottom = top + editText.height
            val touchX = event.rawX.toInt()
            val touchY = event.rawY.toInt()
            val touchInsideEditText =
                touchX in left..right && touchY in top..bottom
            if (touchInsideEditText) {
                return
            }
        }
        // With no keyboard and no focused text field there is nothing to close, so the window
        // flags are left alone.
        if (!keyboardVisible && editText == null) {
            return
        }
        // Sets wasKeyboardVisible to true first, so that the layout listener also sees a
        // shown-to-hidden change. The restore is also scheduled directly below, so it runs even if
        // the listener never notices the change.
        prepareLayoutForKeyboardVisible()
        focusedView?.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(windowToken, 0)
        // The restore checks again every 100 ms for as long as the keyboard still measures as
        // visible.
        scheduleLayoutRestoreAfterKeyboardHidden(DimenConstants.KEYBOARD_RESTORE_DELAY_MS)
    }

    private fun hideKnowledgeTreeWhenTouchOutside(event: MotionEvent) {
        if (!isKnowledgeTreeVisible) return
        val knowledgeTreePanel = findViewById<View>(R.id.ll_knowledge_tree_panel) ?: return
        val toggleButton = findViewById<View>(R.id.iv_toggle_knowledge_tree)
        val touchInsidePanel = isTouchInsideView(event, knowledgeTreePanel)
        // The toggle button is excluded here. Otherwise ACTION_DOWN would close the tree and the
        // button's click would open it again at once.
        val touchInsideToggle = isTouchInsideView(event, toggleButton)
        if (!touchInsidePanel && !touchInsideToggle) {
            showKnowledgeTree(false)
        }
    }

    /**
     * Hidden or unmeasured views never count as touched. For example, a 50x40 view at screen
     * position (100,200) accepts x in 100..150 and y in 200..240.
     */
    private fun isTouchInsideView(event: MotionEvent, view: View?): Boolean {
        if (view == null || view.visibility != View.VISIBLE) return false
        if (view.width <= 0 || view.height <= 0) return false
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.width
        val bottom = top + view.height
        val touchX = event.rawX.toInt()
        val touchY = event.rawY.toInt()
        return touchX in left..right && touchY in top..bottom
    }

    /**
     * Keyboard height is the real display height minus the bottom of the visible frame, and the
     * keyboard counts as visible above 15% of the display. For example, with a height of 2000, a
     * frame bottom of 1500 gives 500, which is over 300, so visible. A frame bottom of 1880 gives
     * 120, only the navigation bar, so hidden. Only changes between the two states cause any
     * action.
     */
    private fun observeKeyboardVisibility() {
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()
            window.decorView.getWindowVisibleDisplayFrame(rect)
            val realScreenHeight = getRealDisplayHeight()
            if (realScreenHeight <= 0) {
                // A zero display height would make the threshold meaningless, so that layout pass
                // is skipped.
                return@OnGlobalLayoutListener
            }
            val keyboardHeight = realScreenHeight - rect.bottom
            val keyboardVisible = keyboardHeight > realScreenHeight * DimenConstants.KEYBOARD_VISIBLE_THRESHOLD
            if (!wasKeyboardVisible && keyboardVisible) {
                prepareLayoutForKeyboardVisible()
            }
            if (wasKeyboardVisible && !keyboardVisible) {
                scheduleLayoutRestoreAfterKeyboardHidden(DimenConstants.KEYBOARD_RESTORE_DELAY_MS)
            }
            // Recorded after both checks, so each change between states acts only once.
            wasKeyboardVisible = keyboardVisible
        }
        keyboardLayoutListener = listener
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    /**
     * Clearing FLAG_LAYOUT_NO_LIMITS lets the keyboard resize the window. The root is forced to
     * MATCH_PARENT height, and the system UI is applied again without drawing behind the
     * navigation bar.
     */
    private fun prepareLayoutForKeyboardVisible() {
        wasKeyboardVisible = true
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        findViewById<View>(R.id.root_topic_training)?.apply {
            layoutParams?.let {
                // layoutParams is reassigned only when the height actually changes, but a layout
                // pass is always requested.
                if (it.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                    it.height = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams = it
                }
                requestLayout()
            }
        }
        applySystemUi(drawBehindNavigationBar = false)
    }

    /**
     * A single instance, so that removeCallbacks can cancel earlier posts of the same runnable.
     */
    private val restoreLayoutAfterKeyboardHiddenRunnable = Runnable {
        restoreLayoutAfterKeyboardHidden()
    }

    /**
     * Waits, by posting itself again, until the keyboard no longer measures as visible. It then
     * restores the edge-to-edge layout, lays out the root and main views again, recomputes the
     * widths and asks for the window insets again.
     */
    private fun restoreLayoutAfterKeyboardHidden() {
        if (isKeyboardCurrentlyVisible()) {
            scheduleLayoutRestoreAfterKeyboardHidden(DimenConstants.KEYBOARD_RESTORE_DELAY_MS)
            return
        }
        // Must come before hideSystemUI, because that method reads this flag to decide whether to
        // draw behind the navigation bar.
        wasKeyboardVisible = false
        hideSystemUI()
        findViewById<View>(R.id.root_topic_training)?.requestLayout()
        findViewById<View>(R.id.layout_topic_training_main)?.requestLayout()
        applyTopicTrainingColumnWidths()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            window.decorView.requestApplyInsets()
        }
    }

    /**
     * Removing any earlier post first means at most one restore is pending, so repeated calls
     * collapse into the latest delay.
     */
    private fun scheduleLayoutRestoreAfterKeyboardHidden(delayMs: Long) {
        rootView.removeCallbacks(restoreLayoutAfterKeyboardHiddenRunnable)
        rootView.postDelayed(restoreLayoutAfterKeyboardHiddenRunnable, delayMs)
    }

    /**
     * Uses the same 15% test as the layout listener, but records no state.
     */
    private fun isKeyboardCurrentlyVisible(): Boolean {
        val rect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rect)
        val realScreenHeight = getRealDisplayHeight()
        if (realScreenHeight <= 0) {
            return false
        }
        return realScreenHeight - rect.bottom > realScreenHeight * DimenConstants.KEYBOARD_VISIBLE_THRESHOLD
    }

    /**
     * The real metrics include the system bars, while the visible frame leaves them out. The gap
     * between the two therefore includes the navigation bar even with no keyboard, which is why
     * there is a 15% threshold.
     */
    private fun getRealDisplayHeight(): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        return metrics.heightPixels
    }

    /**
     * Close goes through the same exit check as back. clXh starts hidden, and tapping it shows the
     * chat pane again and hides itself.
     */
    private fun initViews() {
        titleText?.text = getString(R.string.topic_training_activity_title)

        ivToggleKnowledgeTree = findViewById<ImageView>(R.id.iv_toggle_knowledge_tree)
        ivToggleKnowledgeTree?.setOnClickListener {
            toggleKnowledgeTree()
        }

        // 关闭按钮
        val ivClose = findViewById<ImageView>(R.id.iv_close)
        ivClose?.setOnClickListener {
            handleExitRequest()
        }
        clXh = findViewById<ConstraintLayout>(R.id.cl_xh)
        clXh?.visibility = View.GONE
        clXh?.setOnClickListener {
            showChatFragment(true)
            clXh?.visibility = View.GONE
        }
    }

    /**
     * The activity finishes only after the pending changes check agrees. Cancelling keeps the
     * screen open.
     */
    private fun handleExitRequest() {
        runAfterPendingLearningChangesSaved(object : TopicCallback {
            override fun onSure() {
                finish()
            }

            override fun cancel() {
            }
        })
    }

    /**
     * Runs the action at once when there is no valid topic or no exercise fragment. With pending
     * changes, the OVERVIEW step goes ahead without asking, and every other step shows the dialog.
     * With no pending changes at the EXAMPLE step, after the solution steps were clicked, the
     * active question's time is settled first. Either way the action then runs.
     */
    fun runAfterPendingLearningChangesSaved(action: TopicCallback) {
        if (selectedTopic == null || !selectedTopic!!.isValid()) {
            action.onSure()
            return
        }

        val currentExerciseFragment = exerciseFragment
        if (currentExerciseFragment == null) {
            action.onSure()
            return
        }

        if (currentExerciseFragment.hasPendingLearningChanges()) {
            if (curStep == TopicStage.OVERVIEW.type) {
                action.onSure()
            } else {
                showPendingLearningChangesDialog(currentExerciseFragment, action)
            }
        } else {
            if (curStep == TopicStage.EXAMPLE.type && currentExerciseFragment.clickSolutionStep) {
                currentExerciseFragment.settleActiveQuestionTime("点击了解题步骤,离开典型例题")
            }
            action.onSure()
        }
    }

    /**
     * A request made while the dialog is already showing is dropped, and its callback never runs.
     * Cancel puts the tree highlight back on the current topic, because the tree may already have
     * marked the new one. Save and leave saves the changes first and runs the action only when the
     * save succeeds.
     */
    private fun showPendingLearningChangesDialog(
        fragment: ExerciseFragment,
        action: TopicCallback
    ) {
        if (pendingChangesDialog?.isShowing == true) {
            return
        }

        pendingChangesDialog = TopicTrainingPendingChangesDialog(
            context = this,
            onContinueLearning = {
                restoreCurrentTopicSelectionInKnowledgeTree()
                action.cancel()
            },
            onSaveAndLeave = {
                savePendingChanges(fragment) { action.onSure() }
            }
        ).apply {
            // The immersive system UI is applied again once the dialog closes.
            setOnDismissListener {
                pendingChangesDialog = null
                hideSystemUI()
            }
            show()
        }
    }

    /**
     * Calls onSaved only when the save succeeds. On failure a toast is shown and onSaved is never
     * called.
     */
    private fun savePendingChanges(fragment: ExerciseFragment, onSaved: () -> Unit) {
        fragment.savePendingLearningChanges { success ->
            if (success) {
                onSaved()
            } else {
                Toast.makeText(
                    this@TopicTrainingActivity,
                    R.string.topic_training_handwriting_upload_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Does nothing when no topic is selected.
     */
    private fun restoreCurrentTopicSelectionInKnowledgeTree() {
        val topicId = selectedTopic?.catalogId ?: return
        knowledgeTreeFragment?.restoreSelectedTopic(topicId)
    }

    fun showToggleKnowledgeTreeButton(show: Boolean) {
        ivToggleKnowledgeTree?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Uses two layouts. With the exercise pane visible, its width is the real screen's short side
     * plus 48dp, and chat takes the rest. For example, a short side of 1200px at density 2 gives
     * 1296px. Otherwise chat is centred at 63% of the root width. For example, a root width of
     * 2000 gives 1260 with 370 on each side. Nothing changes until the root has been measured.
     */
    fun applyTopicTrainingColumnWidths() {
        val mainWidth = rootView.width
        if (mainWidth <= 0) return

        val exerciseContainer = findViewById<View>(R.id.fragment_exercise)
        val chatContainer = findViewById<View>(R.id.fragment_chat)

        if (exerciseContainer.visibility == View.VISIBLE) {
            val exerciseWidth = XHScreenUtil.getRealScreenShortSide() + DensityUtil.dp2px(48f)
            exerciseContainer.layoutParams = LinearLayout.LayoutParams(
                exerciseWidth,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            chatContainer.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            return
        }

        val contentWidth = (mainWidth * 0.63).toInt()
        val sideSpacing = (mainWidth - contentWidth) / 2
        // Anything other than VISIBLE, including INVISIBLE, ends up GONE and zero width.
        exerciseContainer.visibility = View.GONE
        exerciseContainer.layoutParams =
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        chatContainer.layoutParams = LinearLayout.LayoutParams(
            contentWidth,
            LinearLayout.LayoutParams.MATCH_PARENT
        ).apply {
            setMargins(sideSpacing, 0, sideSpacing, 0)
        }
    }

    /**
     * 按当前学习阶段显示或隐藏练习区域，并重新计算分栏宽度
     */
    private fun setCurStatus() {
        // An empty step also hides the pane. That happens when there is no presenter, or when the
        // intent carried no topicType.
        findViewById<View>(R.id.fragment_exercise)?.let {
            it.visibility = if (curStep.isNotEmpty() && curStep != TopicStage.SPECIAL.type) {
                View.VISIBLE
            } else View.GONE
        }
        applyTopicTrainingColumnWidths()
    }


    /**
     * Picking the same book and catalog again does nothing. Only an explicit false skips the
     * pending changes check; null and true both go through it.
     */
    fun onTopicSelected(
        bookId: String,
        catalog: Catalog,
        showDialog: Boolean? = true
    ) {
        val currentTopic = selectedTopic
        if (currentTopic != null &&
            currentTopic.bookId == bookId &&
            currentTopic.catalogId == catalog.catalogId
        ) {
            return
        }
        if (showDialog == false) {
            performTopicSelected(bookId, catalog)
        } else {
            runAfterPendingLearningChangesSaved(object : TopicCallback {
                override fun onSure() {
                    performTopicSelected(bookId, catalog)
                }

                override fun cancel() {
                }
            })
        }

    }

    /**
     * All per-topic caches are cleared before the request, so no detail or session from the old
     * topic is reused. The session id stays 0 until the response arrives. On error the topic is
     * unselected and the chat pane says that it failed to load.
     */
    private fun performTopicSelected(bookId: String, catalog: Catalog) {
        selectedTopic = TopicTrainingContext(
            bookId,
            catalog.catalogId,
            catalog.catalogName
        )
        (presenter as TopicTrainingPresenter).curCatalog = catalog
        cachedTopicDetail = null
        cachedBookId = ""
        isLoadingTopicDetail = false
        currentSessionId = 0
        exerciseFragment?.clearTopicSessionSnapshot()
        chatFragment?.updateSelectedTopic(bookId, catalog.catalogName)
        resourceModel.createOrRestoreSession(
            catalog.catalogId, bookId,
            object : AbstractOnApiListener<SessionCreateResponse>() {
                override fun onSuccess(data: SessionCreateResponse?) {
                    selectedTopic?.reportGenerated = data?.report_generated ?: false
                    currentSessionId = data?.id ?: 0
                    (presenter as TopicTrainingPresenter).curStep = TopicStage.SPECIAL.type
                    // Looked up for the current user, book and catalog, and handed to both
                    // fragments before the chat session refreshes.
                    pendingForcedDraftSnapshot = loadPendingForcedDraft(bookId, catalog.catalogId)
                    exerciseFragment?.setPendingForcedDraft(pendingForcedDraftSnapshot)
                    chatFragment?.restoreForcedDraft(pendingForcedDraftSnapshot)
                    Log.d("TopicTraining", "session created: $currentSessionId")
                    //重新恢复布局
                    findViewById<View>(R.id.fragment_exercise)?.visibility = View.GONE
                    applyTopicTrainingColumnWidths()
                    chatFragment?.refreshSession()
                    pendingForcedDraftSnapshot = null
                }

                override fun onError(bean: RequestFailBean?) {
                    Log.w("TopicTraining", "createOrRestoreSession failed: ${bean?.tipInfo}")
                    // The pick is dropped, unless another has followed it, so picking it again retries.
                    if (selectedTopic?.catalogId == catalog.catalogId) selectedTopic = null
                    chatFragment?.showTopicLoadFailed()
                }
            })
    }

    /**
     * REPORT first goes through prepareFinishTraining, which may stop the flow. Every stage then
     * passes the pending changes check. The callback runs right after openLearning, even if
     * openLearning only shows the topic prompt.
     */
    fun openLearningStage(stage: LearningStage, callback: () -> Unit) {
        if (stage == LearningStage.REPORT) {
            prepareFinishTraining {
                openLearningStageAfterPendingCheck(stage, callback)
            }
            return
        }
        openLearningStageAfterPendingCheck(stage, callback)
    }

    private fun openLearningStageAfterPendingCheck(stage: LearningStage, callback: () -> Unit) {
        runAfterPendingLearningChangesSaved(object : TopicCallback {
            override fun onSure() {
                openLearning(stage)
                callback()
            }

            override fun cancel() {
            }
        })
    }

    /**
     * onReady is not called when there is no valid topic, or when canFinishTraining returns false.
     * The fragment is fetched fresh from the fragment manager, and onReady runs at once if it is
     * missing. The save result is handled through runOnUiThread, so onReady and the toast run on
     * the main thread whichever thread the callback uses.
     */
    private fun prepareFinishTraining(onReady: () -> Unit) {
        val topic = selectedTopic
        if (topic == null || !topic.isValid()) {
            chatFragment?.showSelectTopicPrompt()
            return
        }
        val exerciseFragment = supportFragmentManager.findFragmentById(R.id.fragment_exercise)
                as? ExerciseFragment
        if (exerciseFragment == null) {
            onReady()
            return
        }
        if (!exerciseFragment.canFinishTraining()) {
            return
        }

        exerciseFragment.savePendingOverviewHandwriting { success ->
            runOnUiThread {
                if (success) {
                    onReady()
                } else {
                    Toast.makeText(
                        this@TopicTrainingActivity,
                        R.string.topic_training_handwriting_upload_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }

    fun openLearning(stage: LearningStage) {
        val topic = selectedTopic
        if (topic == null || !topic.isValid()) {
            chatFragment?.showSelectTopicPrompt()
            return
        }

        // Fetched from the fragment manager rather than the exerciseFragment property.
        val exerciseFragment = supportFragmentManager.findFragmentById(R.id.fragment_exercise)
                as? ExerciseFragment

        openLearningStageInternal(topic, stage, exerciseFragment)
    }

    private fun openLearningStageInternal(
        topic: TopicTrainingContext,
        stage: LearningStage,
        exerciseFragment: ExerciseFragment?
    ) {
        // The stage is rendered only when the exercise fragment exists. The detail comes from the
        // cache or from the network.
        loadTopicDetailIfNeeded(topic) { topicDetail ->
            exerciseFragment?.renderTopicStage(stage, topicDetail)
        }
    }

    private fun loadTopicDetailIfNeeded(
        topic: TopicTrainingContext,
        onLoaded: (TopicDetailItemResponse) -> Unit
    ) {
        val currentDetail = cachedTopicDetail
        if (currentDetail != null && cachedBookId == topic.bookId) {
            onLoaded(currentDetail)
            return
        }
        if (isLoadingTopicDetail) return

        isLoadingTopicDetail = true
        resourceModel.getTopicDetail(
            topic.bookId,
            topic.catalogId,
            object : AbstractOnApiListener<List<TopicDetailItemResponse>>() {
                override fun onSuccess(data: List<TopicDetailItemResponse>?) {
                    isLoadingTopicDetail = false
                    // Compares against the topic captured when the request started.
                    if (selectedTopic != topic) return

                    val topicDetail = data?.firstOrNull() ?: TopicDetailItemResponse(
                        bookId = topic.bookId,
                        catalogId = topic.catalogId,
                        catalogName = topic.catalogName
                    )
                    cachedBookId = topic.bookId
                    cachedTopicDetail = topicDetail
                    onLoaded(topicDetail)
                }

                override fun onError(bean: RequestFailBean?) {
                    isLoadingTopicDetail = false
                    chatFragment?.showTopicLoadFailed()
                }
            }
        )
    }

    /**
     * 初始化Fragment - 从布局XML获取，避免重复创建
     */
    private fun initFragment() {
        // Looks up fragments declared in the layout; nothing is created here.
        chatFragment = supportFragmentManager.findFragmentById(R.id.fragment_chat) as? ChatFragment
        exerciseFragment = supportFragmentManager.findFragmentById(R.id.fragment_exercise) as? ExerciseFragment
    }

    /**
     * The first call creates the tree fragment and attaches it with commitNow, so callers can use
     * it right away, for example selectTopic. Later calls reload the tree data only when show is
     * true, and the first call itself never reloads.
     */
    fun initKnowledgeTree(show: Boolean? = false) {
        if (knowledgeTreeFragment == null) {
            knowledgeTreeFragment = KnowledgeTreeFragment()
            // 使用 commitNow 确保立即执行
            supportFragmentManager.beginTransaction()
                .add(R.id.fragment_knowledge_tree_container, knowledgeTreeFragment!!)
                .commitNow()
        } else if (show == true) {
            knowledgeTreeFragment?.loadKnowledgeTreeData()
        }
    }

    /**
     * The topicType extra is written straight to the presenter, skipping the setter, and a missing
     * extra leaves the step empty. When the extra is present, the chat status is refreshed and the
     * tree is toggled open, since it starts closed. A message text or an image flag is passed on
     * to chat.
     */
    private fun handleIntentData() {
        val messageText = intent.getStringExtra("message_text") ?: ""
        val hasImage = intent.getBooleanExtra("has_image", false)
        val imageUri = intent.getStringExtra("image_uri")
        val topicType = intent.getStringExtra("topicType")
        (presenter as TopicTrainingPresenter).curStep = topicType ?: ""
        if (topicType != null) {
            chatFragment?.setCurStatus()
            toggleKnowledgeTree()
        }

        if (messageText.isNotEmpty() || hasImage) {
            chatFragment?.receiveMessage(messageText, hasImage, imageUri)
        }
        applyTopicTrainingColumnWidths()

    }

    /**
     * Passes the negated visibility, so an existing tree reloads only when it is being opened. The
     * panel and the icon are then flipped together.
     */
    fun toggleKnowledgeTree() {
        initKnowledgeTree(!isKnowledgeTreeVisible)
        val treePanel = findViewById<LinearLayout>(R.id.ll_knowledge_tree_panel)
        val icon = findViewById<ImageView>(R.id.iv_toggle_knowledge_tree)

        if (isKnowledgeTreeVisible) {
            // 隐藏知识树
            treePanel.visibility = View.GONE
            icon.setImageResource(R.mipmap.ic_knowledge_tree_close)
            isKnowledgeTreeVisible = false
        } else {
            // 显示知识树
            treePanel.visibility = View.VISIBLE
            icon.setImageResource(R.mipmap.ic_knowledge_tree)
            isKnowledgeTreeVisible = true
        }
    }

    /**
     * The same as toggleKnowledgeTree but with an absolute state. The views are accessed
     * null-safely, so it can be called during the lock.
     */
    fun showKnowledgeTree(show: Boolean) {
        initKnowledgeTree(show)
        val treePanel = findViewById<LinearLayout>(R.id.ll_knowledge_tree_panel)
        val icon = findViewById<ImageView>(R.id.iv_toggle_knowledge_tree)
        treePanel?.visibility = if (show) View.VISIBLE else View.GONE
        icon?.setImageResource(if (show) R.mipmap.ic_knowledge_tree else R.mipmap.ic_knowledge_tree_close)
        isKnowledgeTreeVisible = show
    }

    /**
     * Returns false when no topic is selected or the tree fragment was never created. Otherwise it
     * returns the fragment's own result.
     */
    fun openNextTopic(): Boolean {
        val currentCatalogId = selectedTopic?.catalogId ?: run {
            return false
        }
        return knowledgeTreeFragment?.navigateToNextTopic(currentCatalogId) == true
    }

    /**
     * Running it twice has no further effect. It clears focus, hides the keyboard, closes the tree
     * and hides the selection overlay. After that the lock blocks every touch and the back key.
     */
    fun freezeForSubscriptionDeny() {
        if (isSubscriptionLocked) return
        isSubscriptionLocked = true
        currentFocus?.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(findViewById<View>(R.id.root_topic_training)?.windowToken, 0)
        showKnowledgeTree(false)
        contextTipsSelectionView?.visibility = View.GONE
    }

    /**
     * Fails straight away when there is no valid topic or no user id. Each part is built
     * separately. A part that throws is recorded in missingItems and saved as null, while the
     * other parts are still saved. A fragment that is null gives a null part without being
     * recorded. onComplete is called before this method returns.
     */
    fun saveDraftBeforeSubscriptionExit(
        reason: String,
        onComplete: (TopicTrainingForcedSaveResult) -> Unit
    ) {
        val topic = selectedTopic
        val userId = currentUserId()
        if (topic == null || !topic.isValid() || userId.isBlank()) {
            onComplete(TopicTrainingForcedSaveResult(false))
            return
        }

        val missingItems = mutableListOf<String>()
        val exerciseDraft = runCatching {
            exerciseFragment?.buildForcedExerciseDraft()
        }.getOrElse {
            missingItems.add("exercise_answers")
            null
        }
        val overviewDraft = runCatching {
            exerciseFragment?.buildForcedOverviewDraft()
        }.getOrElse {
            missingItems.add("overview_handwriting")
            null
        }
        val chatDraft = runCatching {
            chatFragment?.buildForcedChatDraft()
        }.getOrElse {
            missingItems.add("chat_draft")
            null
        }
        // Falls back to the default stage when there is no exercise fragment or it reports none.
        val learningStage = exerciseFragment?.currentLearningStage() ?: LearningStage.defaultStage()
        val snapshot = TopicTrainingForcedDraftSnapshot(
            userId = userId,
            bookId = topic.bookId,
            catalogId = topic.catalogId,
            sessionId = currentSessionId,
            currentStage = learningStage.name,
            savedAt = System.currentTimeMillis(),
            denyReason = reason,
            exerciseDraft = exerciseDraft,
            overviewDraft = overviewDraft,
            chatDraft = chatDraft
        )
        // The key the store returns is passed to the caller for later lookup.
        val draftKey = TopicTrainingForcedDraftStore.save(this, snapshot)
        onComplete(
            TopicTrainingForcedSaveResult(
                saved = true,
                snapshotKey = draftKey,
                failedParts = missingItems
            )
        )
    }

    private fun loadPendingForcedDraft(
        bookId: String,
        catalogId: String
    ): TopicTrainingForcedDraftSnapshot? {
        val userId = currentUserId()
        // A blank user id means no draft is looked up.
        if (userId.isBlank()) return null
        return TopicTrainingForcedDraftStore.consume(this, userId, bookId, catalogId)
    }

    private fun currentUserId(): String {
        // Gives an empty string when there is no user or no user id.
        return CPVDUserData.getUser(XHApplication.mContext)?.userId?.toString().orEmpty()
    }

    /**
     * The overlay is created once, covering the whole root frame, and later calls show it again
     * and bring it to the front. Confirming crops the screenshot. Cancelling only hides the
     * overlay, which is kept for reuse.
     */
    fun startContextTipsSelection() {
        val rootView = findViewById<FrameLayout>(R.id.root_topic_training) ?: return
        val existingView = contextTipsSelectionView
        if (existingView == null) {
            val selectionView = ContextTipsSelectionView(this).apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
                setOnConfirmSelection { screenRect ->
                    captureContextTipsSelection(screenRect)
                }
                setOnCancelSelection {
                    visibility = View.GONE
                }
            }
            contextTipsSelectionView = selectionView
            rootView.addView(selectionView)
        } else {
            existingView.visibility = View.VISIBLE
            existingView.bringToFront()
        }
    }

    /**
     * The overlay is hidden before drawing, and the capture is posted, so the overlay is not part
     * of the screenshot. The rectangle is clamped to the bitmap. For example, a 1200x800 root and
     * a rect from (1100,700) to (1300,900) give a 100x100 crop from (1100,700). An empty crop
     * recycles the bitmap and stops.
     */
    private fun captureContextTipsSelection(screenRect: Rect) {
        val rootView = findViewById<FrameLayout>(R.id.root_topic_training) ?: return
        val selectionView = contextTipsSelectionView ?: return
        selectionView.visibility = View.GONE

        rootView.post {
            val rootBitmap = captureViewBitmap(rootView) ?: return@post
            val cropLeft = screenRect.left.coerceIn(0, rootBitmap.width)
            val cropTop = screenRect.top.coerceIn(0, rootBitmap.height)
            val cropRight = screenRect.right.coerceIn(0, rootBitmap.width)
            val cropBottom = screenRect.bottom.coerceIn(0, rootBitmap.height)
            if (cropRight - cropLeft <= 0 || cropBottom - cropTop <= 0) {
                rootBitmap.recycle()
                return@post
            }

            val croppedBitmap = Bitmap.createBitmap(
                rootBitmap,
                cropLeft,
                cropTop,
                cropRight - cropLeft,
                cropBottom - cropTop
            )
            rootBitmap.recycle()

            // The exercise fragment writes the crop and returns its path, and a null or blank path
            // shows a toast. The crop is recycled whatever the result.
            val photoPath = exerciseFragment?.saveContextTipsScreenshot(croppedBitmap)
            croppedBitmap.recycle()
            if (photoPath.isNullOrBlank()) {
                Toast.makeText(this, "截图失败", Toast.LENGTH_SHORT).show()
                return@post
            }
            chatFragment?.addHintImageAttachment(photoPath)
        }
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap at 4 bytes per pixel, so 2000x1200 takes about
     * 9.6 MB. Returns null for an unmeasured view. The caller owns the bitmap and recycles it.
     */
    private fun captureViewBitmap(view: View): Bitmap? {
        if (view.width <= 0 || view.height <= 0) {
            return null
        }
        val bitmap = Bitmap.createBitmap(
            view.width,
            view.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }

    /**
     * Opens the tree first, which creates its fragment synchronously when needed. After the
     * pending changes check, the step goes back to SPECIAL through the setter, and the topic is
     * selected in the tree.
     */
    fun selectTopicInKnowledgeTree(bookId: String?, topicId: String) {
        showKnowledgeTree(true)
        runAfterPendingLearningChangesSaved(object : TopicCallback {
            override fun onSure() {
                curStep = TopicStage.SPECIAL.type
                knowledgeTreeFragment?.selectTopic(bookId, topicId, false)
            }

            override fun cancel() {
            }
        })
    }

    /**
     * Only the chat container's visibility changes; the column widths are not recomputed.
     */
    fun showChatFragment(show: Boolean) {
        findViewById<View>(R.id.fragment_chat)?.visibility =
            if (show) View.VISIBLE else View.GONE
    }

    fun showClXh(show: Boolean) {
        clXh?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Refreshes only the chat fragment's status, without touching this activity's panes.
     */
    fun setChatStatus() {
        chatFragment?.setCurStatus()
    }
}
