/*
 * Keeps a per-key local copy of overview handwriting strokes and tracks whether that copy still
 * needs uploading. Strokes from a HandWritingView are wrapped in HandwritingStrokes, serialised to
 * JSON, hashed with MD5 and written to a .hw file. Shared preferences record the path, local hash,
 * uploaded hash, remote URL and a pending flag, each under a "<key>.<field>" name. A caller saves
 * with saveLocal, uploads the file, then passes the returned path and hash to markUploaded, while
 * discardLocalChanges drops a copy that was never uploaded.
 */
package com.xh.aitutor.topictraining.model

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.xh.common.manager.ResourceDownloadManager
import com.xh.common.utils.FileUtils
import com.zhitongyunle.xh_handwriting.HandWritingView
import java.io.File
import java.security.MessageDigest

object OverviewHandwritingStore {

    private const val PREFS = "topic_training_overview_notes"
    private const val TAG = "OverviewHandwriting"
    private const val KEY_LOCAL_PATH = "local_path"
    private const val KEY_LOCAL_HASH = "local_hash"
    private const val KEY_UPLOADED_HASH = "uploaded_hash"
    private const val KEY_REMOTE_URL = "remote_url"
    private const val KEY_PENDING_UPLOAD = "pending_upload"

    private val gson = GsonBuilder()
        .disableHtmlEscaping()
        .create()

    /**
     * Every character other than letters, digits, underscore and hyphen becomes an underscore, so
     * the key works in preference names and file names. For example, user "a.b", session 3 and
     * catalog "c/d" give "a_b_3_c_d", and different inputs can collapse to the same key.
     */
    fun cacheKey(userId: String, sessionId: Int, catalogId: String): String =
        listOf(userId, sessionId.toString(), catalogId)
            .joinToString("_")
            .replace(Regex("[^A-Za-z0-9_\\-]"), "_")

    /**
     * Blank stroke data comes back as null, so callers can skip saving an empty drawing.
     */
    fun exportStroke(view: HandWritingView): String? {
        val stroke = view.getStrokes()
        return stroke.takeIf { it.isNotBlank() }
    }

    fun restoreStroke(view: HandWritingView, stroke: String) {
        if (stroke.isBlank()) return
        view.restoreToImage(stroke)
    }

    /**
     * Returns null for blank input, a failed write or any thrown exception. Otherwise it returns
     * the path, the MD5 of the JSON content and whether the file was rewritten.
     */
    fun saveLocal(context: Context, key: String, stroke: String): OverviewHandwritingSaveResult? {
        if (stroke.isBlank()) return null
        return runCatching {
            val content = gson.toJson(HandwritingStrokes(stroke))
            val hash = md5(content)
            val prefs = prefs(context)
            val targetFile = localFileForKey(key)
            val oldHash = prefs.getString("$key.$KEY_LOCAL_HASH", null)
            // The disk write is skipped when the same content is already on disk, so a second save
            // of an unchanged drawing gives fileChanged false.
            val fileChanged = oldHash != hash || !targetFile.exists()
            if (fileChanged) {
                val ok = FileUtils.write2SD(targetFile, content.toByteArray(Charsets.UTF_8))
                // runCatching is inline, so this returns null from saveLocal itself before any
                // preference is changed, leaving the previous record intact.
                if (!ok) return null
            }
            val uploadedHash = prefs.getString("$key.$KEY_UPLOADED_HASH", null)
            // Pending while the file was rewritten or its hash differs from the last uploaded one
            prefs.edit()
                .putString("$key.$KEY_LOCAL_PATH", targetFile.absolutePath)
                .putString("$key.$KEY_LOCAL_HASH", hash)
                .putBoolean("$key.$KEY_PENDING_UPLOAD", fileChanged || uploadedHash != hash)
                .apply()
            OverviewHandwritingSaveResult(
                targetFile.absolutePath,
                hash,
                fileChanged,
            )
        }.getOrElse { error ->
            Log.e(TAG, "saveLocal failed key=$key", error)
            null
        }
    }

    fun localPath(context: Context, key: String): String? {
        val path = prefs(context).getString("$key.$KEY_LOCAL_PATH", null) ?: return null
        // A recorded path whose file has since been deleted counts as no local copy.
        return path.takeIf { File(it).exists() }
    }

    fun readLocalStroke(context: Context, key: String): String? {
        val path = localPath(context, key) ?: return null
        return readStrokeFromFile(path)
    }

    /**
     * Clears the pending flag and stores the hash as uploaded. needsUpload then returns false for
     * this hash, and discardLocalChanges does nothing until a later save changes the content.
     */
    fun markUploaded(context: Context, key: String, localPath: String, localHash: String, remoteUrl: String) {
        prefs(context).edit()
            .putString("$key.$KEY_LOCAL_PATH", localPath)
            .putString("$key.$KEY_REMOTE_URL", remoteUrl)
            .putString("$key.$KEY_UPLOADED_HASH", localHash)
            .putBoolean("$key.$KEY_PENDING_UPLOAD", false)
            .apply()
    }

    /**
     * Returns true when nothing has been uploaded for this key, because a null uploaded hash never
     * equals a hash, or when the uploaded content differs.
     */
    fun needsUpload(context: Context, key: String, localHash: String): Boolean {
        return prefs(context).getString("$key.$KEY_UPLOADED_HASH", null) != localHash
    }

    fun cachedRemoteUrl(context: Context, key: String): String? {
        return prefs(context).getString("$key.$KEY_REMOTE_URL", null)
    }

    fun localHash(context: Context, key: String): String? {
        return prefs(context).getString("$key.$KEY_LOCAL_HASH", null)
    }

    /**
     * Acts only while an upload is pending and ignores errors from deleting the file. The uploaded
     * hash and remote URL are kept, so cachedRemoteUrl still returns the last uploaded version.
     */
    fun discardLocalChanges(context: Context, key: String) {
        val prefs = prefs(context)
        if (!prefs.getBoolean("$key.$KEY_PENDING_UPLOAD", false)) return
        prefs.getString("$key.$KEY_LOCAL_PATH", null)?.let { path ->
            runCatching { File(path).delete() }
        }
        prefs.edit()
            .remove("$key.$KEY_LOCAL_PATH")
            .remove("$key.$KEY_LOCAL_HASH")
            .putBoolean("$key.$KEY_PENDING_UPLOAD", false)
            .apply()
    }

    fun readStrokeFromFile(path: String): String? {
        return runCatching { TopicTrainingAnswerPayloadMapper.parseHandwritingFromHwFile(path)?.stemStroke }
            .getOrElse { error ->
                Log.e(TAG, "readStrokeFromFile failed path=$path", error)
                null
            }
    }

    /**
     * Accepts either JSON with a stemStroke field or raw stroke text. If parsing fails or yields a
     * blank stroke, the original content is returned unchanged.
     */
    fun parseInlineStroke(content: String?): String? {
        if (content.isNullOrBlank()) return null
        return runCatching { gson.fromJson(content, HandwritingStrokes::class.java).stemStroke }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: content
    }

    /**
     * Downloads to a path derived from the URL, then passes the parsed stroke to onLoaded.
     * onLoaded gets null for a blank URL, a download error or an unreadable file.
     */
    fun loadRemoteStroke(url: String, onLoaded: (String?) -> Unit) {
        if (url.isBlank()) {
            onLoaded(null)
            return
        }
        val savePath = FileUtils.getAnswerFileSavePath(url)
        ResourceDownloadManager().downloadFile(url, savePath, object : ResourceDownloadManager.ResourceDownloadListener {
            override fun onSuccess(path: String) {
                onLoaded(readStrokeFromFile(path))
            }

            override fun showProgress(vararg args: String?) = Unit

            override fun hideProgress() = Unit

            override fun onError(e: Throwable?) {
                Log.e(TAG, "loadRemoteStroke failed url=$url", e)
                onLoaded(null)
            }
        })
    }

    /**
     * Uses the application context, so any Context passed in reads the same preference file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun localFileForKey(key: String): File {
        val dir = FileUtils.getHandwritingPath()
        return File(dir, "overview_$key.hw")
    }

    /**
     * Produces lower-case hex with two digits per byte, which gives a 32-character string.
     */
    private fun md5(content: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(content.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
