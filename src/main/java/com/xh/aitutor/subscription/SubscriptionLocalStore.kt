package com.xh.aitutor.subscription

import android.content.Context
import com.google.gson.Gson

/**
 * Keeps the latest subscription snapshot of each user in private preferences, one entry per user,
 * so a still-valid subscription survives a restart.
 */
class SubscriptionLocalStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun read(userId: Long): SubscriptionSnapshot? {
        val value = prefs.getString(buildKey(userId), null) ?: return null
        // Malformed JSON, or a stored entry of another user, is treated as no snapshot.
        return runCatching { gson.fromJson(value, SubscriptionSnapshot::class.java) }
            .getOrNull()
            ?.takeIf { it.userId == userId }
    }

    fun save(snapshot: SubscriptionSnapshot) {
        prefs.edit()
            .putString(buildKey(snapshot.userId), gson.toJson(snapshot))
            .apply()
    }

    private fun buildKey(userId: Long): String = "subscription_snapshot#$userId"

    private companion object {
        const val PREFS = "subscription_gate"
    }
}
