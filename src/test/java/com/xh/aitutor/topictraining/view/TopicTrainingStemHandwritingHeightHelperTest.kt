/*
 * Checks that TopicTrainingStemHandwritingHeightHelper.bind leaves a QTQuestionView collectable.
 * The view is created and bound inside bindAndDrop, and only a WeakReference to it leaves that
 * method.
 */
package com.xh.aitutor.topictraining.view

import com.xh.questiontype.QTQuestionView
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class TopicTrainingStemHandwritingHeightHelperTest {

    private fun bindAndDrop(): WeakReference<QTQuestionView> {
        val questionView = QTQuestionView(RuntimeEnvironment.getApplication())
        TopicTrainingStemHandwritingHeightHelper.bind(questionView)
        return WeakReference(questionView)
    }

    @Test
    fun aQuestionViewBoundWithTheDefaultHeightIsCollectedOnceNothingElseHoldsIt() {
        val questionView = bindAndDrop()
        var tries = 0
        // System.gc is only a request, so it is retried up to 50 times, 20 ms apart, stopping
        // early once the reference clears.
        while (questionView.get() != null && tries++ < 50) {
            System.gc()
            Thread.sleep(20)
        }
        assertNull(questionView.get())
    }
}
