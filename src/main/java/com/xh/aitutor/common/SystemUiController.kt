/*
 * Puts an activity into immersive mode with the navigation bar hidden, and hides it again a fixed
 * delay after the user swipes it back. Optionally the window draws behind the navigation bar:
 * layout limits are removed and a chosen view is stretched to the real display height. Optionally
 * that view's padding reserves status bar space, or makes room for the navigation bar while it is
 * shown. Original paddings are remembered per view, so repeated calls add insets to the first-seen
 * padding instead of stacking them. Bar heights come from the platform's dimension resources and
 * fall back to 0.
 */
package com.xh.aitutor.common

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import com.tencent.matrix.trace.core.AppMethodBeat
import java.util.WeakHashMap

object SystemUiController {
    private const val NAVIGATION_BAR_AUTO_HIDE_DELAY_MS = 2500L
    /**
     * Keys are held weakly, so entries disappear once a view is garbage-collected; values are the
     * padding seen before any adjustment.
     */
    private val originalBottomPaddings = WeakHashMap<View, Int>()
    private val originalTopPaddings = WeakHashMap<View, Int>()

    /**
     * 尝试隐藏底部导航栏，默认导航栏高度不参与页面布局。
     * @param adjustContentForNavigationBar true 时根据导航栏是否可见调整目标视图的内边距。
     */
    fun hideNavigationBar(
        activity: Activity,
        extraSystemUiFlags: Int = 0,
        adjustContentForNavigationBar: Boolean = false,
        adjustedViewId: Int = android.R.id.content,
        drawBehindNavigationBar: Boolean = false,
        keepStatusBarSpace: Boolean = false
    ) {
        AppMethodBeat.i(51)
        val window: Window = activity.window
        val decorView: View = window.decorView

        // Both flags are cleared first so that a previous call with drawBehindNavigationBar=true
        // does not leave layout limits removed when this call does not ask for them.
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.clearFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // This branch removes layout limits and turns off clipping on the decor and content views,
        // so children drawn past their bounds stay visible. It then stretches the target view to
        // the real display height.
        if (drawBehindNavigationBar) {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            (decorView as? ViewGroup)?.clipChildren = false
            activity.findViewById<ViewGroup>(android.R.id.content)?.apply {
                clipChildren = false
                clipToPadding = false
            }
            expandAdjustedViewToRealDisplayHeight(activity, adjustedViewId, keepStatusBarSpace)
        } else {
            // Puts the target back to MATCH_PARENT, undoing a height set by an earlier draw-behind
            // call.
            resetAdjustedViewHeight(activity, adjustedViewId)
        }

        // With keepStatusBarSpace, LAYOUT_FULLSCREEN lets content lay out under the status bar,
        // and the padding step then adds the status bar height back as top padding.
        val systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                extraSystemUiFlags or
                if (keepStatusBarSpace) View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN else 0

        decorView.systemUiVisibility = systemUiFlags
        // Applies padding for the hidden state at once: no navigation bar padding, plus status bar
        // padding if it was requested.
        updateContentBottomForNavigationBar(
            activity,
            false,
            adjustContentForNavigationBar,
            adjustedViewId,
            keepStatusBarSpace
        )

        // Setting the listener replaces any earlier one on this decor view. The bar counts as
        // visible whenever the HIDE_NAVIGATION bit is clear in the reported visibility.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            val navigationBarVisible = (visibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
            updateContentBottomForNavigationBar(
                activity,
                navigationBarVisible,
                adjustContentForNavigationBar,
                adjustedViewId,
                keepStatusBarSpace
            )
            // Each reveal posts its own re-hide and no earlier post is cancelled, so several
            // reveals within 2.5 s each re-apply the same flags and padding when their delay ends.
            if (navigationBarVisible) {
            // 导航栏被唤出后，延迟再次隐藏。
                decorView.postDelayed(
                    {
                        decorView.systemUiVisibility = systemUiFlags
                        updateContentBottomForNavigationBar(
                            activity,
                            false,
                            adjustContentForNavigationBar,
                            adjustedViewId,
                            keepStatusBarSpace
                        )
                    },
                    NAVIGATION_BAR_AUTO_HIDE_DELAY_MS
                )
            }
        }

        // Cutout mode exists only from API 28; short-edges lets the window extend into the cutout
        // area on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        AppMethodBeat.o(51)
    }

    private fun updateContentBottomForNavigationBar(
        activity: Activity,
        navigationBarVisible: Boolean,
        adjustContentForNavigationBar: Boolean,
        adjustedViewId: Int,
        keepStatusBarSpace: Boolean
    ) {
        AppMethodBeat.i(54)
        // Padding is left untouched unless the caller asked for adjustment or status bar space.
        if (!adjustContentForNavigationBar && !keepStatusBarSpace) {
            // Every early return calls the exit marker with the same id as the entry, keeping the
            // trace markers paired.
            AppMethodBeat.o(54)
            return
        }
        // If the view is not found, no padding changes and the stored originals stay untouched.
        val target: View = activity.findViewById(adjustedViewId) ?: run {
            AppMethodBeat.o(54)
            return
        }
        // getOrPut records padding only the first time a view is seen, so every later call
        // computes from that baseline. Example: original bottom 16 px and a visible 48 px bar give
        // 64; once hidden it returns to 16, not 64.
        val originalTop = originalTopPaddings.getOrPut(target) { target.paddingTop }
        val originalBottom = originalBottomPaddings.getOrPut(target) { target.paddingBottom }
        // Bar height counts only when the bar is visible and adjustment was requested, so
        // keepStatusBarSpace on its own never adds bottom padding.
        val navigationBarHeight =
            if (navigationBarVisible && adjustContentForNavigationBar) getNavigationBarHeight(activity) else 0
        val topPadding =
            if (keepStatusBarSpace) originalTop + getStatusBarHeight(activity) else originalTop
        target.setPadding(
            target.paddingLeft,
            topPadding,
            target.paddingRight,
            originalBottom + navigationBarHeight
        )
        target.requestLayout()
        AppMethodBeat.o(54)
    }

    private fun getNavigationBarHeight(activity: Activity): Int {
        AppMethodBeat.i(58)
        val resourceId = activity.resources.getIdentifier(
            "navigation_bar_height",
            "dimen",
            "android"
        )
        // getIdentifier returns 0 when no such resource exists, so the height falls back to 0 and
        // no padding is added.
        val navigationBarHeight = if (resourceId > 0) {
            activity.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        AppMethodBeat.o(58)
        return navigationBarHeight
    }

    private fun getStatusBarHeight(activity: Activity): Int {
        AppMethodBeat.i(60)
        val resourceId = activity.resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
        // Same lookup as the navigation bar height, so a missing resource also gives 0 here.
        val statusBarHeight = if (resourceId > 0) {
            activity.resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
        AppMethodBeat.o(60)
        return statusBarHeight
    }

    private fun resetAdjustedViewHeight(activity: Activity, adjustedViewId: Int) {
        AppMethodBeat.i(62)
        val target: View = activity.findViewById(adjustedViewId) ?: run {
            AppMethodBeat.o(62)
            return
        }
        val params = target.layoutParams ?: run {
            AppMethodBeat.o(62)
            return
        }
        // layoutParams is reassigned only when the height actually differs, but requestLayout runs
        // either way.
        if (params.height != ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
            target.layoutParams = params
        }
        target.requestLayout()
        AppMethodBeat.o(62)
    }

    private fun expandAdjustedViewToRealDisplayHeight(
        activity: Activity,
        adjustedViewId: Int,
        keepStatusBarSpace: Boolean
    ) {
        AppMethodBeat.i(64)
        val target: View = activity.findViewById(adjustedViewId) ?: run {
            AppMethodBeat.o(64)
            return
        }
        // Real metrics report the full display height without subtracting system decorations; a
        // non-positive result leaves the view unchanged.
        val displayHeight = getRealDisplayHeight(activity)
        if (displayHeight <= 0) {
            AppMethodBeat.o(64)
            return
        }
        val height = displayHeight.takeIf { it > 0 } ?: run {
            AppMethodBeat.o(64)
            return
        }
        val params = target.layoutParams ?: run {
            AppMethodBeat.o(64)
            return
        }
        if (params.height != height) {
            params.height = height
            target.layoutParams = params
        }
        target.requestLayout()
        AppMethodBeat.o(64)
    }

    private fun getRealDisplayHeight(activity: Activity): Int {
        AppMethodBeat.i(65)
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        val realHeight = metrics.heightPixels
        AppMethodBeat.o(65)
        return realHeight
    }
}
