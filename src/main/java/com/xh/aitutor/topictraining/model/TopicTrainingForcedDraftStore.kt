/*
 * Stores one JSON draft snapshot per user, book and catalog in private shared preferences,
 * alongside a string-set index of the stored keys. save writes a snapshot and adds its key to the
 * index. consume returns a snapshot once and then clears it, so a second consume returns null.
 * clear removes both the entry and its index entry. The answer-cache helpers only convert between
 * JSON and a map and do not touch preferences.
 */
package com.xh.aitutor.topictraining.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object TopicTrainingForcedDraftStore {
    private const val PREFS = "topic_training_forced_draft"
    private const val KEY_INDEX = "draft_index"
    private val gson = Gson()

    fun save(context: Context, snapshot: TopicTrainingForcedDraftSnapshot): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = buildKey(snapshot.userId, snapshot.bookId, snapshot.catalogId)
        prefs.edit()
            .putString(key, gson.toJson(snapshot))
            .putStringSet(KEY_INDEX, (prefs.getStringSet(KEY_INDEX, emptySet()) ?: emptySet()) + key)
            .apply()
        return key
    }

    fun consume(context: Context, userId: String, bookId: String, catalogId: String): TopicTrainingForcedDraftSnapshot? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = buildKey(userId, bookId, catalogId)
        val value = prefs.getString(key, null) ?: return null
        // The entry is cleared before parsing, so stored JSON that fails to parse is still removed
        // and the call returns null.
        clear(context, userId, bookId, catalogId)
        return runCatching { gson.fromJson(value, TopicTrainingForcedDraftSnapshot::class.java) }.getOrNull()
    }

    fun clear(context: Context, userId: String, bookId: String, catalogId: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = buildKey(userId, bookId, catalogId)
        val current = prefs.getStringSet(KEY_INDEX, emptySet()) ?: emptySet()
        val next = current.toMutableSet().apply { remove(key) }
        prefs.edit().remove(key).putStringSet(KEY_INDEX, next).apply()
    }

    fun parseAnswerCache(json: String): Map<String, AnswerSummaryResponse> {
        // Both blank input and unparseable JSON give an empty map.
        if (json.isBlank()) return emptyMap()
        val type = object : TypeToken<Map<String, AnswerSummaryResponse>>() {}.type
        return runCatching {
            gson.fromJson<Map<String, AnswerSummaryResponse>>(json, type)
        }.getOrDefault(emptyMap())
    }

    fun toAnswerCacheJson(map: Map<String, AnswerSummaryResponse>): String = gson.toJson(map)

    private fun buildKey(userId: String, bookId: String, catalogId: String): String = "topic_draft#$userId#$bookId#$catalogId"
}
