/*
 * Drives the app's main screen, where the user types a question, can attach one image and then
 * opens TopicTrainingActivity. A text question and an optional image path travel there as intent
 * extras, or a feature tile opens it directly. An image arrives through the PhotoPlus camera
 * callback or a MediaStore result. It is decoded into a preview, and its file path is kept in the
 * preview view's tag until sendMessage reads it. A global-layout listener moves the input card
 * above the soft keyboard, and the navigation bar is hidden again on create, resume and focus.
 * setSubscriptionGateLocked dims and disables the controls, and while locked dispatchTouchEvent
 * swallows every touch.
 */
package com.xh.aitutor.main.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper
import com.xh.aitutor.R
import com.xh.aitutor.common.SystemUiController
import com.xh.aitutor.main.presenter.MainPresenter
import com.xh.aitutor.subscription.SubscriptionGateController
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.ui.TopicTrainingActivity
import com.xh.android.base.BaseActivity
import com.xh.photoplus.PPAction
import com.xh.photoplus.PPConfig
import com.xh.photoplus.PPListener
import com.xh.photoplus.PhotoPlus
import com.xh.photoplus.bean.PPActionData
import java.io.File
import java.io.InputStream

/**
 * Implements IMainView for MainPresenter, which initPresenter creates and onCreate casts back to
 * start its micro service.
 */
class MainActivity : BaseActivity(), IMainView {

    // 功能按钮容器
    private val btnAiChat: LinearLayout by lazy { findViewById(R.id.btn_global_ai_chat) }
    /**
     * These four views are nullable and assigned in initView. Every use goes through ?., so a
     * missing view just gets no listener or visibility change.
     */
    private var svButtons: HorizontalScrollView? = null
    private var tvPickBt1: TextView? = null
    private var tvPickBt2: TextView? = null
    private var tvPickBt3: TextView? = null
    private val btnEssayCorrection: LinearLayout by lazy { findViewById(R.id.btn_essay_correction) }
    private val btnTopicTraining: LinearLayout by lazy { findViewById(R.id.btn_topic_training) }
    private val btnPhotoQa: LinearLayout by lazy { findViewById(R.id.btn_photo_qa) }
    /**
     * Set only by setSubscriptionGateLocked. While true, dispatchTouchEvent consumes every touch
     * before any child view sees it.
     */
    private var isSubscriptionGateLocked = false

    // 输入区域
    private val ivCamera: ImageView by lazy { findViewById(R.id.iv_camera) }

    // 图片预览区域
    private val flImagePreview: ConstraintLayout by lazy { findViewById(R.id.fl_image_preview) }
    /**
     * Its tag holds the file path of the previewed image. sendMessage reads it only while the
     * preview is visible, so the stale tag that resetImagePreview leaves behind is never sent.
     */
    private val ivPreviewImage: ImageView by lazy { findViewById(R.id.iv_preview_image) }
    private val ivClosePreview: ImageView by lazy { findViewById(R.id.iv_close_preview) }

    // 输入框
    private val etInput: EditText by lazy { findViewById(R.id.et_input) }

    // 发送按钮
    private val btnSend: ImageButton by lazy { findViewById(R.id.btn_send) }

    private var rootView: View? = null
    /**
     * Read only by the cameraLauncher callback. While it is null, an OK camera result shows no
     * preview.
     */
    private var currentPhotoUri: Uri? = null // 用于存储拍照的URI

    /**
     * 注册相册选择Launcher
     */
    private val galleryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A cancelled result, or one without a data Uri, leaves the screen unchanged.
            result.data?.data?.let { uri ->
                // 显示图片预览
                showImagePreview(uri)
            }
        }
    }

    /**
     * 注册拍照Launcher
     */
    private val cameraLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The returned intent is ignored here; the preview comes from currentPhotoUri alone.
            currentPhotoUri?.let { uri ->
                // 显示图片预览
                showImagePreview(uri)
            }
        }
    }

    override fun initPresenter(): MainPresenter {
        return MainPresenter()
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    /**
     * Runs super.initView first, then binds the nullable views that initImagePicker and the
     * preview code use.
     */
    override fun initView() {
        super.initView()
        svButtons = findViewById(R.id.sv_buttons)
        tvPickBt1 = findViewById(R.id.tv_pick_bt1)
        tvPickBt2 = findViewById(R.id.tv_pick_bt2)
        tvPickBt3 = findViewById(R.id.tv_pick_bt3)
    }

    /**
     * The order matters: listeners are attached before updateSendButtonState sets the first send
     * state. rootView must be assigned before observeKeyboardVisibility, or its ?. chain registers
     * no listener. The startup access check runs last, after every view it might lock has been set
     * up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 启动微服务
        (presenter as MainPresenter).startMicroService()
        // 初始化功能按钮
        initFeatureButtons()
        // 初始化图片选择功能
        initImagePicker()
        // 初始化输入框监听
        initInputListener()

        hideSystemUI()
        rootView = findViewById(android.R.id.content)
        observeKeyboardVisibility()
        updateSendButtonState()
        SubscriptionGateController.getInstance(application).ensureStartupAccess(this)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
    }

    /**
     * Focus returns after dialogs or system overlays, so the navigation bar is hidden again at
     * that point.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    /**
     * Keyboard hiding is checked only on ACTION_DOWN, before the touch is passed on, so the
     * focused field is cleared before the tapped view handles the gesture.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (isSubscriptionGateLocked) {
            return true
        }
        if (ev.action == MotionEvent.ACTION_DOWN) {
            hideKeyboardWhenTouchOutsideInput(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun showErrorDialog(msg: String?) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Locks or unlocks seven controls together: four feature tiles, the camera, send and the
     * input. Locking disables them and dims them to 0.45 alpha. Unlocking first enables all of
     * them, then recomputes two. Example: with a preview visible and an empty input, unlocking
     * leaves send and the camera disabled. Pick buttons and the close-preview icon are not in the
     * list, but the touch block covers them while locked.
     */
    fun setSubscriptionGateLocked(locked: Boolean) {
        isSubscriptionGateLocked = locked
        val lockedViews = listOf(
            btnAiChat,
            btnEssayCorrection,
            btnTopicTraining,
            btnPhotoQa,
            ivCamera,
            btnSend,
            etInput
        )

        lockedViews.forEach { view ->
            view.isEnabled = !locked
            view.alpha = if (locked) 0.45f else 1f
        }
        if (!locked) {
            // Unlocking gives send and the camera back the state the input and preview call for.
            updateSendButtonState()
            ivCamera.isEnabled = flImagePreview.visibility != View.VISIBLE
        }
    }

    /**
     * 观察键盘显隐
     */
    private fun observeKeyboardVisibility() {
        // Keyboard height is the root height minus the bottom of the visible frame. Example: root
        // 2000 px and frame bottom 1200 give 800, which exceeds 2000 × 0.15 = 300, so the keyboard
        // counts as shown. A bottom of 1950 gives 50, which is treated as hidden. The listener is
        // added once and fires on every layout pass.
        rootView?.viewTreeObserver?.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                rootView?.getWindowVisibleDisplayFrame(r)
                val screenHeight = rootView?.height ?: 0
                val keypadHeight = screenHeight - r.bottom
                if (keypadHeight > screenHeight * 0.15) {
                    onKeyboardShown(keypadHeight)
                } else {
                    onKeyboardHidden()
                }
            }
        })
    }

    /**
     * Lifts the input card by setting its bottom margin to the keyboard height. The equality check
     * stops requestLayout from setting off endless global-layout callbacks. It assumes
     * input_container is a CardView with margin layout params; otherwise the cast throws.
     */
    private fun onKeyboardShown(keyboardHeight: Int) {
        val inputContainer = findViewById<androidx.cardview.widget.CardView>(R.id.input_container)
        val layoutParams = inputContainer.layoutParams as ViewGroup.MarginLayoutParams
        if (layoutParams.bottomMargin == keyboardHeight) return
        layoutParams.bottomMargin = keyboardHeight
        inputContainer.requestLayout()
    }

    private fun onKeyboardHidden() {
        val inputContainer = findViewById<androidx.cardview.widget.CardView>(R.id.input_container)
        val layoutParams = inputContainer.layoutParams as ViewGroup.MarginLayoutParams
        // This runs on every layout pass without a keyboard, so the card always returns to the
        // fixed dp_260 margin; only a change relayouts, else each layout would request another.
        if (layoutParams.bottomMargin == resources.getDimension(R.dimen.dp_260).toInt()) return
        layoutParams.bottomMargin = resources.getDimension(R.dimen.dp_260).toInt()
        inputContainer.requestLayout()
    }

    private fun hideSystemUI() {
        SystemUiController.hideNavigationBar(this)
    }

    /**
     * Each pick button sends its own visible text as the message, not the input field's text. An
     * empty label sends nothing, but the click is still tracked.
     */
    private fun initImagePicker() {
        // 拍照按钮
        ivCamera.setOnClickListener { view ->
            openCamera()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // 关闭预览按钮
        ivClosePreview.setOnClickListener { view ->
            resetImagePreview()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        tvPickBt1?.setOnClickListener { view ->
            if (tvPickBt1?.text.toString().isNotEmpty()) {
                sendMessage(tvPickBt1?.text.toString())
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        tvPickBt2?.setOnClickListener { view ->
            if (tvPickBt2?.text.toString().isNotEmpty()) {
                sendMessage(tvPickBt2?.text.toString())
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
        tvPickBt3?.setOnClickListener { view ->
            if (tvPickBt3?.text.toString().isNotEmpty()) {
                sendMessage(tvPickBt3?.text.toString())
            }
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    /**
     * 初始化输入框监听
     */
    private fun initInputListener() {
        // 输入框文本变化监听
        etInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Every edit, including the clear in sendMessage, recomputes whether send is enabled.
            override fun afterTextChanged(s: Editable?) {
                updateSendButtonState()
            }
        })
    }

    /**
     * 更新发送按钮状态
     */
    private fun updateSendButtonState() {
        // Only the trimmed input text counts, so "   " leaves send disabled. An attached image
        // alone never enables it.
        val hasText = etInput.text.toString().trim().isNotEmpty()
        btnSend.isEnabled = hasText
    }

    /**
     * Opens PhotoPlus with maxCount 1 and the album hidden. Only onRecognizeCutComplete affects
     * this screen; the album and plain-complete callbacks do nothing.
     */
    private fun openCamera() {
        val list: MutableList<PPActionData> =
            ArrayList()
        list.add(PPActionData(PPAction.getPPAction(1)))
        list.add(PPActionData(PPAction.getPPAction(2)))
        list.add(PPActionData(PPAction.getPPAction(32)))
        PhotoPlus.openCamera(this, PPConfig(
            actions = list,
            populationForbidden = true,
            autoRecognize = true,
            quality = 100,
            captureListener = object : PPListener {
                // Only the first cut path is used. An empty list leaves the preview untouched. If
                // the file cannot be decoded, decodeFile returns null: the preview becomes visible
                // with no image, but the tag still holds the path.
                override fun onRecognizeCutComplete(cutList: MutableList<String>, extra: Any?) {
                    if (cutList.isNotEmpty()) {
                        val imagePath = cutList[0]
                        val bitmap = BitmapFactory.decodeFile(imagePath)
                        ivPreviewImage.setImageBitmap(bitmap)
                        ivPreviewImage.tag = imagePath
                        flImagePreview.visibility = View.VISIBLE
                        svButtons?.visibility = View.VISIBLE

                        // 禁用拍照按钮
                        ivCamera.isEnabled = false
                        ivCamera.setImageResource(R.mipmap.ic_camera_disabled)

                        // 更新发送按钮状态
                        updateSendButtonState()
                    }
                }

                override fun onAlbumComplete(paths: List<String>?, extra: Any?) {}

                override fun onComplete(imgLocalPath: String?, extra: Any?) {}
            },
            maxCount = 1,
            showAlbum = false
        ))
    }

    /**
     * 创建图片文件
     */
    private fun createImageFile(): File {
        // createTempFile adds a unique suffix to the timestamp prefix. If the external pictures
        // directory is null, it falls back to the default temporary directory.
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${System.currentTimeMillis()}_",
            ".jpg",
            storageDir
        )
    }

    /**
     * 显示图片预览
     */
    private fun showImagePreview(uri: Uri) {
        // The path is resolved before decoding, so a resolution failure reaches the catch and
        // leaves the preview as it was. The bitmap is decoded from the Uri itself, not from the
        // resolved path.
        try {
            // 获取真实路径
            val imagePath = getImageAbsolutePath(uri)

            val inputStream: InputStream? = contentResolver.openInputStream(uri)
            val bitmap = BitmapFactory.decodeStream(inputStream)
            inputStream?.close()

            ivPreviewImage.setImageBitmap(bitmap)
            // The tag stores the resolved file path, not the Uri string, and sendMessage forwards
            // it as image_uri.
            ivPreviewImage.tag = imagePath
            flImagePreview.visibility = View.VISIBLE
            svButtons?.visibility = View.VISIBLE

            // 禁用拍照按钮
            ivCamera.isEnabled = false
            ivCamera.setImageResource(R.mipmap.ic_camera_disabled)

            // 更新发送按钮状态
            updateSendButtonState()

        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 获取图片的绝对路径
     */
    private fun getImageAbsolutePath(uri: Uri): String {
        var path: String? = null
        try {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // If the provider lacks this column, the index is -1, getString throws, and
                    // the catch takes the copy route.
                    val columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    path = cursor.getString(columnIndex)
                } else {
                    // 某些情况下，需要从Uri直接获取文件
                    val file = File(filesDir, "temp_image.jpg")
                    copyUriToFile(uri, file)
                    path = file.absolutePath
                }
            }
            // Reached when query returned null, or when the row held a null path.
            if (path == null) {
                // 兜底方案：复制到应用私有目录
                val file = File(filesDir, "temp_image.jpg")
                copyUriToFile(uri, file)
                path = file.absolutePath
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 兜底方案：复制到应用私有目录
            val file = File(filesDir, "temp_image.jpg")
            copyUriToFile(uri, file)
            path = file.absolutePath
        }
        return path!!
    }

    /**
     * 复制Uri内容到文件
     */
    private fun copyUriToFile(uri: Uri, outputFile: File) {
        // use closes both streams even if the copy fails. If the resolver returns no stream,
        // nothing is written, yet the caller still returns this file's path.
        contentResolver.openInputStream(uri)?.use { input ->
            outputFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    /**
     * 重置图片预览
     */
    private fun resetImagePreview() {
        flImagePreview.visibility = View.GONE
        svButtons?.visibility = View.GONE

        // 重新启用拍照按钮
        ivCamera.isEnabled = true
        ivCamera.setImageResource(R.mipmap.ic_camera)

        // 清空预览图片
        ivPreviewImage.setImageDrawable(null)

        // 更新发送按钮状态
        updateSendButtonState()
    }

    /**
     * 初始化功能按钮点击事件
     */
    private fun initFeatureButtons() {
        // AI 对话
        btnAiChat.setOnClickListener { view ->
            startActivity(Intent(this, TopicTrainingActivity::class.java))
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // 英语作文批改
        btnEssayCorrection.setOnClickListener { view ->
            Toast.makeText(this, "点击了：英语作文批改", Toast.LENGTH_SHORT).show()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // 专项训练
        btnTopicTraining.setOnClickListener { view ->
            val intent = Intent(this, TopicTrainingActivity::class.java)
            intent.putExtra("topicType", TopicStage.SPECIAL.type)
            startActivity(intent)
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // 拍照答疑
        btnPhotoQa.setOnClickListener { view ->
            Toast.makeText(this, "点击了：拍照答疑", Toast.LENGTH_SHORT).show()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }

        // 发送按钮
        btnSend.setOnClickListener { view ->
            sendMessage()
            SensorsDataAutoTrackHelper.trackViewOnClick(view)
        }
    }

    /**
     * 发送消息
     */
    private fun sendMessage(content: String? = null) {
        val messageContent = if (TextUtils.isEmpty(content)) {
            etInput.text.toString().trim()
        } else {
            content
        }
        val hasImage = flImagePreview.visibility == View.VISIBLE

        if (messageContent.isNullOrEmpty()) {
            Toast.makeText(this, "请输入问题", Toast.LENGTH_SHORT).show()
            return
        }

        // 跳转到陪练页面
        val intent = Intent(this, TopicTrainingActivity::class.java)
        intent.putExtra("message_text", messageContent)
        intent.putExtra("has_image", hasImage)
        if (hasImage) {
            // With a null tag, has_image is still true but image_uri is left out.
            ivPreviewImage.tag?.let {
                intent.putExtra("image_uri", it.toString())
            }
        }
        startActivity(intent)

        // 清空输入框和图片预览
        etInput.text.clear()
        // Clearing the input fires afterTextChanged and disables send. The reset also re-enables
        // the camera.
        resetImagePreview()
        hideKeyboard()
    }

    /**
     * 隐藏键盘
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(etInput.windowToken, 0)
    }

    /**
     * Acts only while an EditText has focus. A tap on send is excluded, so focus and the keyboard
     * survive until sendMessage hides the keyboard itself. Bounds are inclusive, so a touch
     * exactly on the right or bottom edge counts as inside. Otherwise the field is cleared, the
     * keyboard is hidden, and the navigation-bar hiding is posted 250 ms later if rootView exists.
     */
    private fun hideKeyboardWhenTouchOutsideInput(event: MotionEvent) {
        val focusedView = currentFocus
        if (focusedView !is EditText) return

        if (isTouchInsideView(event, btnSend)) return

        val inputLocation = IntArray(2)
        focusedView.getLocationOnScreen(inputLocation)
        val left = inputLocation[0]
        val top = inputLocation[1]
        val right = left + focusedView.width
        val bottom = top + focusedView.height

        val touchX = event.rawX.toInt()
        val touchY = event.rawY.toInt()
        if (touchX in left..right && touchY in top..bottom) {
            return
        }

        focusedView.clearFocus()
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(focusedView.windowToken, 0)
        rootView?.postDelayed({ hideSystemUI() }, 250)
    }

    /**
     * Compares raw screen coordinates with getLocationOnScreen, so scrolling and nesting do not
     * matter. A null, non-visible or zero-sized view never counts as touched.
     */
    private fun isTouchInsideView(event: MotionEvent, targetView: View?): Boolean {
        if (targetView == null || targetView.visibility != View.VISIBLE || targetView.width <= 0 || targetView.height <= 0) {
            return false
        }
        val location = IntArray(2)
        targetView.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + targetView.width
        val bottom = top + targetView.height
        val touchX = event.rawX.toInt()
        val touchY = event.rawY.toInt()
        return touchX in left..right && touchY in top..bottom
    }

    private fun initGreetingText() {
    }

}
