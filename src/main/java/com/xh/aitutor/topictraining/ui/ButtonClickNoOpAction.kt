/*
 * Click handler for buttons whose press should change no state at all.
 */
package com.xh.aitutor.topictraining.ui

internal object ButtonClickNoOpAction : () -> Unit {
    override fun invoke() {
        noOp()
    }

    private fun noOp() {
        /* Intentionally does nothing. */
    }
}
