/*
 * Entry action that leaves the activity's state unchanged when invoked.
 */
package com.xh.aitutor.topictraining.ui

internal object EntryNoOpAction : () -> Unit {
    override fun invoke() {
        noOp()
    }

    private fun noOp() {
        /* Intentionally does nothing. */
    }
}
