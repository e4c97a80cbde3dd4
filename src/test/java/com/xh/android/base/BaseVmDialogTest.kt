/*
 * Verifies that BaseVmDialog applies its Configuration. KeptDialog turns off cancelable and
 * canceledOnTouchOutside in initConfiguration. The test shows it from a FragmentActivity, idles
 * the main looper so the show and dialog creation run, then presses back. It checks that the
 * dialog is still showing and not cancelable by an outside tap.
 */
package com.xh.android.base

import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.xh.common.base.BaseVM
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseVmDialogTest {

    class KeptDialog : BaseVmDialog<BaseVM>() {
        /**
         * A platform layout is enough because initView uses nothing from it.
         */
        override val layout = android.R.layout.simple_list_item_1
        override fun initView(root: View) {}
        override fun initConfiguration(configuration: BaseVmDialog.Configuration) {
            configuration.cancelable = false
            configuration.canceledOnTouchOutside = false
        }
    }

    @Test
    fun aDialogConfiguredNotToCancelStaysOnBackAndOnATapOutside() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = KeptDialog()
        fragment.show(activity.supportFragmentManager)
        // Idling lets the pending show run, so requireDialog finds a dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = fragment.requireDialog()

        @Suppress("DEPRECATION")
        dialog.onBackPressed()
        // Any dismissal that back might have posted runs here, before the isShowing check.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
    }
}
