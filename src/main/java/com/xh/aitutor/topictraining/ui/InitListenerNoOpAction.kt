/*
 * A shared zero-argument callback that does nothing, usable wherever a () -> Unit is required.
 */
package com.xh.aitutor.topictraining.ui

internal object InitListenerNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
