/*
 * Confirm-or-cancel callback pair that implementers use to react to the user's choice.
 */
package com.xh.aitutor.topictraining.ui

interface TopicCallback {
    fun onSure()

    fun cancel()

}
