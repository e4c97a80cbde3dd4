/*
 * The chat pane of the topic training screen. It lists the user's messages and, once a topic's
 * session exists, the topic entry card with the state of each learning stage. The stage buttons and
 * the card's rows open a stage through the activity, with the ButtonClick and Entry actions as the
 * step callbacks. Images (a photo from the home screen or a context-tips crop) wait as pending
 * attachments and are uploaded one by one through uploadAt before the message is listed. The input,
 * the pending images, the scene and the quoted overview text make up the forced draft.
 *
 * The chat server's endpoints are not part of this project, so messages are kept locally only.
 */
package com.xh.aitutor.topictraining.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.xh.aitutor.R
import com.xh.aitutor.topictraining.bean.Attachment
import com.xh.aitutor.topictraining.bean.MessageBean
import com.xh.aitutor.topictraining.bean.MessageListBean
import com.xh.aitutor.topictraining.model.ChatDraftSnapshot
import com.xh.aitutor.topictraining.model.LearningStage
import com.xh.aitutor.topictraining.model.Session
import com.xh.aitutor.topictraining.model.TopicStage
import com.xh.aitutor.topictraining.model.TopicTrainingForcedDraftSnapshot
import com.xh.aitutor.topictraining.presenter.ChatPresenter
import com.xh.android.bean.RequestFailBean
import com.xh.common.base1.BaseFragment
import com.xh.xhcore.common.http.strategy.xh.upload.XHUploadProxy
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

class ChatFragment : BaseFragment(), IChatView {

    /**
     * The chat's copy of the activity step. The ButtonClick actions write the chosen step into it
     * before they set the activity's step.
     */
    private val curStep = Ref.ObjectRef<String>().apply { element = "" }

    private val messages = mutableListOf<MessageBean>()

    /** The topic card shown above the messages; null while no topic session exists. */
    private var topicEntry: MessageListBean? = null

    /** Local image paths (or urls) waiting to be sent with the next message. */
    private val pendingAttachments = mutableListOf<Attachment>()
    private var messageScene = ""
    private var pickText = ""
    private var currentBookId = ""
    private var topicName = ""
    private var isSending = false

    private var chatAdapter: ChatMessageAdapter? = null
    private var rvChatMessages: RecyclerView? = null
    private var etChatInput: EditText? = null
    private var tvTopicName: TextView? = null
    private var layoutStageButtons: View? = null
    private var layoutPendingAttachments: LinearLayout? = null
    private var layoutPickText: View? = null
    private var tvPickText: TextView? = null

    private val topicActivity: TopicTrainingActivity?
        get() = activity as? TopicTrainingActivity

    override fun layoutId(): Int = R.layout.fragment_chat

    override fun initPresenter(): ChatPresenter = ChatPresenter()

    override fun getBundleData() {}

    override fun httpFailed(requestFailBean: RequestFailBean?) {}

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
    }

    private fun initViews(root: View) {
        rvChatMessages = root.findViewById(R.id.rv_chat_messages)
        etChatInput = root.findViewById(R.id.et_chat_input)
        tvTopicName = root.findViewById(R.id.tv_chat_topic_name)
        layoutStageButtons = root.findViewById(R.id.layout_stage_buttons)
        layoutPendingAttachments = root.findViewById(R.id.layout_pending_attachments)
        layoutPickText = root.findViewById(R.id.layout_pick_text)
        tvPickText = root.findViewById(R.id.tv_pick_text)

        chatAdapter = ChatMessageAdapter()
        rvChatMessages?.layoutManager = LinearLayoutManager(root.context)
        rvChatMessages?.adapter = chatAdapter

        root.findViewById<View>(R.id.btn_send_question).setOnClickListener {
            sendMessage(etChatInput?.text?.toString()?.trim().orEmpty(), true)
        }
        root.findViewById<View>(R.id.tv_pick_text_clear).setOnClickListener {
            pickText = ""
            messageScene = ""
            renderPickText()
        }
        // Collapsing hides the whole pane; the activity's cl_xh brings it back.
        root.findViewById<View>(R.id.tv_chat_collapse).setOnClickListener {
            topicActivity?.showChatFragment(false)
            topicActivity?.showClXh(true)
        }
        root.findViewById<View>(R.id.tv_stage_special).setOnClickListener {
            val host = topicActivity ?: return@setOnClickListener
            EntrySpecialAction(host).invoke()
        }
        root.findViewById<View>(R.id.tv_stage_overview).setOnClickListener {
            openStage(LearningStage.OVERVIEW)
        }
        root.findViewById<View>(R.id.tv_stage_example).setOnClickListener {
            openStage(LearningStage.EXAMPLE)
        }
        root.findViewById<View>(R.id.tv_stage_variant).setOnClickListener {
            openStage(LearningStage.VARIANT)
        }
        root.findViewById<View>(R.id.tv_stage_report).setOnClickListener {
            openStage(LearningStage.REPORT)
        }
        renderAll()
    }

    /**
     * Re-reads the activity step and updates the stage buttons and the topic card. It is called
     * from the activity's curStep setter and during onCreate, so it must cope with a missing view.
     */
    fun setCurStatus() {
        val host = topicActivity ?: return
        curStep.element = host.curStep
        topicEntry = buildTopicEntry(host)
        renderAll()
    }

    /**
     * A new topic was picked and its session is not ready yet: the previous topic's messages,
     * images and quoted text are dropped.
     */
    fun updateSelectedTopic(bookId: String, topicName: String) {
        currentBookId = bookId
        this.topicName = topicName
        messages.clear()
        topicEntry = null
        pendingAttachments.clear()
        pickText = ""
        messageScene = ""
        renderAll()
    }

    /**
     * Puts back the chat part of a forced draft saved for the current topic. Images whose files are
     * gone are skipped.
     */
    fun restoreForcedDraft(snapshot: TopicTrainingForcedDraftSnapshot?) {
        val draft = snapshot?.chatDraft ?: return
        val topic = topicActivity?.selectedTopic
        if (topic != null && (topic.bookId != snapshot.bookId || topic.catalogId != snapshot.catalogId)) {
            return
        }
        etChatInput?.setText(draft.inputText)
        pendingAttachments.clear()
        draft.imagePaths.filter { it.isNotBlank() && File(it).exists() }.forEach {
            pendingAttachments.add(Attachment(it, ATTACHMENT_TYPE_IMAGE))
        }
        messageScene = draft.messageScene
        pickText = draft.pickText
        renderAll()
    }

    /**
     * The session of the selected topic now exists. The activity wrote its step without the setter,
     * so the status is applied here too.
     */
    fun refreshSession() {
        setCurStatus()
    }

    fun showSelectTopicPrompt() {
        context?.let {
            Toast.makeText(it, R.string.topic_training_chat_select_topic, Toast.LENGTH_SHORT).show()
        }
        topicActivity?.showKnowledgeTree(true)
    }

    fun showTopicLoadFailed() {
        context?.let {
            Toast.makeText(it, R.string.topic_training_chat_topic_load_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The first question from the home screen. imageUri is a local file path, and may be missing
     * even when hasImage is true.
     */
    fun receiveMessage(text: String, hasImage: Boolean, imageUri: String?) {
        if (hasImage && !imageUri.isNullOrBlank() && File(imageUri).exists()) {
            pendingAttachments.add(Attachment(imageUri, ATTACHMENT_TYPE_IMAGE))
        }
        sendMessage(text, false)
    }

    /**
     * Returns null when there is nothing to keep.
     */
    fun buildForcedChatDraft(): ChatDraftSnapshot? {
        val inputText = etChatInput?.text?.toString().orEmpty()
        val imagePaths = pendingAttachments.map { it.url }
        if (inputText.isEmpty() && imagePaths.isEmpty() && messageScene.isEmpty() && pickText.isEmpty()) {
            return null
        }
        return ChatDraftSnapshot(inputText, imagePaths, messageScene, pickText)
    }

    /**
     * Adds a context-tips crop (a local PNG path) as a pending image of the next message.
     */
    fun addHintImageAttachment(path: String) {
        pendingAttachments.add(Attachment(path, ATTACHMENT_TYPE_IMAGE))
        messageScene = SCENE_CONTEXT_TIPS
        showChatPane()
        renderPendingAttachments()
    }

    /**
     * Quotes text selected in the overview, to be asked about in the next message.
     */
    fun receiveText(text: String) {
        pickText = text
        messageScene = SCENE_PICK_TEXT
        showChatPane()
        renderPickText()
        etChatInput?.requestFocus()
    }

    private fun showChatPane() {
        topicActivity?.showChatFragment(true)
        topicActivity?.showClXh(false)
    }

    private fun openStage(stage: LearningStage) {
        val host = topicActivity ?: return
        val action: () -> Unit = when (stage) {
            LearningStage.OVERVIEW -> ButtonClickOverviewAction(curStep, host, this)
            LearningStage.EXAMPLE -> ButtonClickExampleAction(curStep, host, this)
            LearningStage.VARIANT -> ButtonClickVariantAction(curStep, host, this)
            LearningStage.REPORT -> ButtonClickReportAction(curStep, host, this)
        }
        host.openLearningStage(stage, action)
    }

    private fun openEntry(stage: LearningStage) {
        val host = topicActivity ?: return
        val action: () -> Unit = when (stage) {
            LearningStage.OVERVIEW -> EntryOverviewAction(host)
            LearningStage.EXAMPLE -> EntryExampleAction(host)
            LearningStage.VARIANT -> EntryVariantAction(host)
            LearningStage.REPORT -> EntryNoOpAction
        }
        host.openLearningStage(stage, action)
    }

    /**
     * Images are uploaded first; the message is listed and the draft cleared only when every
     * upload succeeded. At the example and variant steps the active question goes with it.
     */
    private fun sendMessage(text: String, fromInput: Boolean) {
        if (isSending) return
        val attachments = pendingAttachments.toList()
        if (text.isBlank() && attachments.isEmpty()) {
            context?.let {
                Toast.makeText(it, R.string.topic_training_chat_input_empty, Toast.LENGTH_SHORT).show()
            }
            return
        }
        val step = topicActivity?.curStep.orEmpty()
        val questionContext = if (step == TopicStage.EXAMPLE.type || step == TopicStage.VARIANT.type) {
            topicActivity?.currentExerciseQuestionContext
        } else {
            null
        }
        val content = if (pickText.isBlank()) text else "「$pickText」\n$text"
        val message = MessageBean(
            role = ROLE_USER,
            content = content,
            attachments = attachments,
            created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            mode = MESSAGE_MODE_CHAT,
            question_id = questionContext?.question_id.orEmpty(),
            question_content = questionContext?.question_content.orEmpty(),
            question_answer = questionContext?.question_answer.orEmpty(),
            scenario = messageScene
        )
        isSending = true
        val onComplete: (Boolean) -> Unit = { success ->
            isSending = false
            if (success) {
                messages.add(message)
                pendingAttachments.clear()
                pickText = ""
                messageScene = ""
                if (fromInput) etChatInput?.setText("")
                renderAll()
                rvChatMessages?.scrollToPosition((chatAdapter?.itemCount ?: 1) - 1)
            } else if (!fromInput) {
                // The home screen's question stays in the input, so it can be sent again.
                etChatInput?.setText(text)
            }
        }
        if (attachments.isEmpty()) {
            onComplete(true)
        } else {
            showProgress()
            uploadAt(attachments, this, message, mutableListOf(), onComplete, 0)
        }
    }

    private fun renderAll() {
        tvTopicName?.text = topicName
        val hasTopic = topicActivity?.selectedTopic?.isValid() == true
        layoutStageButtons?.visibility = if (hasTopic) View.VISIBLE else View.GONE
        layoutStageButtons?.let { bar ->
            markStage(bar, R.id.tv_stage_special, TopicStage.SPECIAL.type)
            markStage(bar, R.id.tv_stage_overview, TopicStage.OVERVIEW.type)
            markStage(bar, R.id.tv_stage_example, TopicStage.EXAMPLE.type)
            markStage(bar, R.id.tv_stage_variant, TopicStage.VARIANT.type)
            markStage(bar, R.id.tv_stage_report, TopicStage.REPORT.type)
        }
        renderPendingAttachments()
        renderPickText()
        chatAdapter?.notifyDataSetChanged()
    }

    /** The current step's button is shown selected and does not react. */
    private fun markStage(bar: View, id: Int, type: String) {
        val button = bar.findViewById<View>(id) ?: return
        val current = curStep.element == type
        button.isSelected = current
        button.isEnabled = !current
    }

    private fun renderPickText() {
        tvPickText?.text = pickText
        layoutPickText?.visibility = if (pickText.isBlank()) View.GONE else View.VISIBLE
    }

    /** Shows a thumbnail per pending image; tapping one removes it. */
    private fun renderPendingAttachments() {
        val container = layoutPendingAttachments ?: return
        container.removeAllViews()
        container.visibility = if (pendingAttachments.isEmpty()) View.GONE else View.VISIBLE
        val size = resources.getDimensionPixelSize(R.dimen.topic_training_chat_thumbnail_size)
        pendingAttachments.toList().forEach { attachment ->
            val thumbnail = ImageView(container.context).apply {
                layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 8 }
                scaleType = ImageView.ScaleType.CENTER_CROP
                setBackgroundResource(R.drawable.bg_chat_attachment)
                contentDescription = getString(R.string.topic_training_chat_remove_image)
                decodeThumbnail(attachment.url, size)?.let { setImageBitmap(it) }
                setOnClickListener {
                    pendingAttachments.remove(attachment)
                    if (pendingAttachments.isEmpty() && messageScene == SCENE_CONTEXT_TIPS) messageScene = ""
                    renderPendingAttachments()
                }
            }
            container.addView(thumbnail)
        }
    }

    private fun decodeThumbnail(path: String, size: Int) = runCatching {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()

    /**
     * The card's stage states. Progress comes from the exercise pane once it holds this topic's
     * session; before that, from the session the knowledge tree reported.
     */
    private fun buildTopicEntry(host: TopicTrainingActivity): MessageListBean? {
        val topic = host.selectedTopic ?: return null
        if (!topic.isValid() || host.currentSessionId <= 0) return null
        val session = host.topic?.session
        val progress = host.exerciseFragment?.getTopicTrainingEntryProgress(
            topic.bookId,
            topic.catalogId,
            host.currentSessionId,
            session,
            topic.reportGenerated
        )
        return MessageListBean(
            topic_id = topic.catalogId,
            topic_name = topic.catalogName,
            overview_status = when {
                progress == null -> sessionStepStatus(session, TopicStage.OVERVIEW.type)
                progress.overviewViewed -> STATUS_COMPLETED
                else -> STATUS_NOT_STARTED
            },
            example_status = progress?.exampleStatus?.name?.lowercase(Locale.ROOT)
                ?: sessionStepStatus(session, TopicStage.EXAMPLE.type),
            variant_status = progress?.variantStatus?.name?.lowercase(Locale.ROOT)
                ?: sessionStepStatus(session, TopicStage.VARIANT.type),
            msg = getString(R.string.topic_training_chat_entry_msg)
        )
    }

    private fun sessionStepStatus(session: Session?, step: String): String = when {
        session?.doneSteps?.contains(step) == true -> STATUS_COMPLETED
        session?.curStep == step -> STATUS_IN_PROGRESS
        else -> STATUS_NOT_STARTED
    }

    private fun statusLabel(status: String): String = getString(
        when (status) {
            STATUS_COMPLETED, "submitted" -> R.string.topic_training_chat_status_completed
            STATUS_NOT_STARTED, "" -> R.string.topic_training_chat_status_not_started
            else -> R.string.topic_training_chat_status_in_progress
        }
    )

    /**
     * The topic card (if any) comes first, then the messages in the order they were sent.
     */
    private inner class ChatMessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private inner class MessageHolder(view: View) : RecyclerView.ViewHolder(view) {
            val llMessage: LinearLayout = view.findViewById(R.id.ll_chat_message)
            val tvContent: TextView = view.findViewById(R.id.tv_chat_message_content)
        }

        private inner class EntryHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tv_entry_topic_name)
            val tvMsg: TextView = view.findViewById(R.id.tv_entry_msg)
            val tvOverview: TextView = view.findViewById(R.id.tv_entry_overview)
            val tvExample: TextView = view.findViewById(R.id.tv_entry_example)
            val tvVariant: TextView = view.findViewById(R.id.tv_entry_variant)
        }

        override fun getItemCount(): Int = messages.size + if (topicEntry != null) 1 else 0

        override fun getItemViewType(position: Int): Int =
            if (topicEntry != null && position == 0) VIEW_TYPE_ENTRY else VIEW_TYPE_MESSAGE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == VIEW_TYPE_ENTRY) {
                EntryHolder(inflater.inflate(R.layout.item_chat_topic_entry, parent, false))
            } else {
                MessageHolder(inflater.inflate(R.layout.item_chat_message, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val entry = topicEntry
            if (holder is EntryHolder && entry != null) {
                holder.tvName.text = entry.topic_name
                holder.tvMsg.text = entry.msg
                holder.tvOverview.text = getString(R.string.topic_training_chat_entry_row,
                    getString(R.string.learning_stage_overview), statusLabel(entry.overview_status))
                holder.tvExample.text = getString(R.string.topic_training_chat_entry_row,
                    getString(R.string.learning_stage_example), statusLabel(entry.example_status))
                holder.tvVariant.text = getString(R.string.topic_training_chat_entry_row,
                    getString(R.string.learning_stage_variant), statusLabel(entry.variant_status))
                holder.tvOverview.setOnClickListener { openEntry(LearningStage.OVERVIEW) }
                holder.tvExample.setOnClickListener { openEntry(LearningStage.EXAMPLE) }
                holder.tvVariant.setOnClickListener { openEntry(LearningStage.VARIANT) }
                return
            }
            if (holder is MessageHolder) {
                val message = messages[position - if (entry != null) 1 else 0]
                val isUser = message.role == ROLE_USER
                val imageCount = message.attachments.size
                holder.tvContent.text = if (imageCount > 0) {
                    getString(R.string.topic_training_chat_images, imageCount) +
                        if (message.content.isBlank()) "" else "\n${message.content}"
                } else {
                    message.content
                }
                holder.llMessage.gravity = if (isUser) android.view.Gravity.END else android.view.Gravity.START
                holder.tvContent.setBackgroundResource(
                    if (isUser) R.drawable.bg_chat_bubble_user else R.drawable.bg_chat_bubble_assistant
                )
            }
        }
    }

    companion object {
        private const val VIEW_TYPE_MESSAGE = 0
        private const val VIEW_TYPE_ENTRY = 1
        private const val ROLE_USER = "user"
        private const val MESSAGE_MODE_CHAT = 0
        private const val ATTACHMENT_TYPE_IMAGE = "image"
        private const val SCENE_CONTEXT_TIPS = "context_tips"
        private const val SCENE_PICK_TEXT = "pick_text"
        private const val STATUS_COMPLETED = "completed"
        private const val STATUS_IN_PROGRESS = "in_progress"
        private const val STATUS_NOT_STARTED = "not_started"

        /** The same file-server upload address that CommonApiImpl.uploadFile uses. */
        private const val UPLOAD_URL = "https://fileserver.example/XHFileServer/file/upload/CA106004"
        private const val UPLOAD_APPLICATION = "CA106004"

        /**
         * Uploads attachments[index] and, through UploadAtCallback, each later one in turn. An
         * attachment that is already a url is kept as it is. At the end the message gets the
         * uploaded list, the progress is hidden and onComplete(true) runs; UploadAtCallback ends
         * the chain with false on a failure.
         */
        fun uploadAt(
            attachments: List<Attachment>,
            fragment: ChatFragment,
            message: MessageBean,
            uploaded: MutableList<Attachment>,
            onComplete: (Boolean) -> Unit,
            index: Int
        ) {
            if (index >= attachments.size) {
                message.attachments = uploaded.toList()
                fragment.hideProgress()
                onComplete(true)
                return
            }
            val attachment = attachments[index]
            if (attachment.url.startsWith("http://") || attachment.url.startsWith("https://")) {
                uploaded.add(attachment)
                uploadAt(attachments, fragment, message, uploaded, onComplete, index + 1)
                return
            }
            val params = JSONObject()
                .put("headList", JSONObject().put("XH-Application", UPLOAD_APPLICATION).toString())
                .put("timeout", 30)
                .toString()
            XHUploadProxy.createOkHttp()
                .setUrl(UPLOAD_URL)
                .setLocalPath(attachment.url)
                .setRequestJsonParams(params)
                .setExchangeToMainThread(true)
                .setCallback(UploadAtCallback(fragment, onComplete, uploaded, attachment, index, attachments, message))
                .request()
        }
    }
}
