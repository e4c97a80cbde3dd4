/*
 * Colors the status bar or makes it translucent for an activity. On API 21 and up it sets the
 * window's status bar color directly. On API 19–20 it inserts a colored View of status-bar height
 * as the first child of the content frame and pushes the real content down by the same top margin.
 * translucent reverses that work, finding the placeholder again by its height. compat(Activity)
 * pairs a white bar with dark icons, which only apply on API 23 and up.
 */
package com.xh.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.tencent.matrix.trace.core.AppMethodBeat;

public class StatusBarCompat {

    public static final String TAG = StatusBarCompat.class.getName();

    /**
     * "#FFFFFF" parses to opaque white with alpha FF, the int -1.
     */
    public static final int COLOR_DEFAULT_WHITE = Color.parseColor("#FFFFFF");


    /**
     * 设置状态栏颜色。仅在4.4或以上生效：5.0或以上使用系统方法，4.4到5.0之间在顶部添加一个状态栏高度的View
     *
     * @param activity
     * @param color
     */
    public static void compat(Activity activity, int color) {
        Window window = activity.getWindow();
        // 找到activity的根布局
        ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        // Below API 19 the method does nothing at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The translucent flag added just above is cleared again here.
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for setStatusBarColor to take effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //清除透明状态栏
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                //设置状态栏颜色
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
                //设置支持通栏
                View childView = mContentView.getChildAt(0);
                // Fitting system windows makes the content pad itself below the now-opaque bar
                // instead of drawing under it.
                if (childView != null) {
                    ViewCompat.setFitsSystemWindows(childView, true);
                }
            } else {
                //获取状态栏高度
                int statusBarHeight = getStatusBarHeight(activity);

                //如果已经为头部留出了空间，则不再增加
                View contentChild = mContentView.getChildAt(0);
                if (contentChild != null) {
                    // The cast relies on the content root being a FrameLayout, so its children
                    // take FrameLayout params.
                    FrameLayout.LayoutParams childLp = (FrameLayout.LayoutParams) contentChild.getLayoutParams();
                    // The margin is added only once. With a 72px bar, a margin of 0 becomes 72,
                    // and a later call sees 72 < 72 is false and skips. A child exactly 72px tall
                    // is taken to be the earlier placeholder and is left alone.
                    if (childLp != null && (childLp.topMargin < statusBarHeight && childLp.height != statusBarHeight)) {
                        ViewCompat.setFitsSystemWindows(contentChild, false);
                        //添加 marginTop 状态栏高度
                        childLp.topMargin += statusBarHeight;
                        contentChild.setLayoutParams(childLp);
                    }
                }
                // A first child as tall as the status bar means an earlier call already inserted
                // the placeholder. It is only recolored, so repeated calls never stack Views.
                View statusBarView = mContentView.getChildAt(0);
                if (statusBarView != null && statusBarView.getLayoutParams() != null && statusBarView.getLayoutParams().height == statusBarHeight) {
                    //避免重复调用时多次添加 View
                    statusBarView.setBackgroundColor(color);
                    return;
                }
                // The placeholder goes in at index 0 so it sits at the top of the frame, and later
                // calls find it as child 0.
                statusBarView = new View(activity);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                statusBarView.setBackgroundColor(color);
                // 高度为状态栏高度
                mContentView.addView(statusBarView, 0, lp);
            }
        }
    }

    /**
     * 使状态栏透明
     *
     * @param activity
     */
    public static void translucent(Activity activity) {
        Window window = activity.getWindow();

        //找到activity的根布局
        ViewGroup mContentView = (ViewGroup) activity.findViewById(Window.ID_ANDROID_CONTENT);
        //获取根布局中的第一个子View
        View mContentChild = mContentView.getChildAt(0);
        //设置不预留状态栏空间
        if (mContentChild != null) {
            // Content is allowed to draw under the status bar area.
            ViewCompat.setFitsSystemWindows(mContentChild, false);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //获取状态栏高度
            int statusBarHeight = getStatusBarHeight(activity);
            //透明状态栏
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21+ the translucent flag stays set, so the system draws a translucent
                // bar; no placeholder was ever added there.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            } else {
                //移除之前添加的状态栏View
                View statusBarView = mContentView.getChildAt(0);

                // The placeholder is matched by height, the same test compat uses. After removing
                // it, child 0 is the real content again.
                if (statusBarView != null && statusBarView.getLayoutParams() != null && statusBarView.getLayoutParams().height == statusBarHeight) {
                    mContentView.removeView(statusBarView);
                    statusBarView = mContentView.getChildAt(0);
                }
                if (statusBarView != null) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) statusBarView.getLayoutParams();
                    // This undoes the margin compat added, e.g. 72 becomes 0. The >= check keeps
                    // the margin from going negative.
                    if (lp != null && lp.topMargin >= statusBarHeight) {
                        lp.topMargin -= statusBarHeight;
                        statusBarView.setLayoutParams(lp);
                    }
                }
            }
        }
    }

    /**
     * 默认设置白色状态栏，深色字体
     *
     * @param activity
     */
    public static void compat(Activity activity) {
        // The order is white background first, then dark icons. Below API 23 the icon call does
        // nothing, so icons stay light on white.
        compat(activity, COLOR_DEFAULT_WHITE);
        compatStatusBarColor(activity, true);
    }

    /**
     * 获取状态栏高度
     *
     * @param context
     * @return
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // The height is looked up by name among framework dimens. If the resource is missing the
        // id is 0 and the method returns 0, so callers then work with a zero height.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    /**
     * 设置状态栏字体图标颜色(6.0或以上)
     *
     * @param activity   Activity
     * @param isFontIcon true黑色字体,false白色字体
     */
    public static void compatStatusBarColor(Activity activity, boolean isFontIcon) {
        // On older versions the icon color cannot be switched and the call is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = activity.getWindow().getDecorView();
            if (decorView != null) {
                int vis = decorView.getSystemUiVisibility();
                if (isFontIcon) {
                    // Only the light-status-bar bit is set or cleared. Other visibility flags
                    // already on the decor view are kept.
                    vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                } else {
                    vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                }
                decorView.setSystemUiVisibility(vis);
            }
        }
    }

}
