/*
 * Stand-in for the maker's question-type library (com.xh.questiontype): the landscape/portrait mixed
 * layout. In landscape a question view puts its stem beside its answers; in portrait it stacks them.
 * The helper remembers the views it switched for each activity, so that reset puts them back.
 */
package com.xh.questiontype.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;

import com.xh.questiontype.QTQuestionView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class QTMixedLayoutHelper {

    private static final Map<Activity, List<WeakReference<QTQuestionView>>> MIXED_VIEWS = new WeakHashMap<>();

    /** Lays the question view out side by side when the activity is in landscape. */
    public static void applyLandscapePortraitMixedMode(Activity activity, View parent, QTQuestionView questionView) {
        if (activity == null || questionView == null) {
            return;
        }
        boolean landscape = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        questionView.setSideBySide(landscape);
        List<WeakReference<QTQuestionView>> views = MIXED_VIEWS.get(activity);
        if (views == null) {
            views = new ArrayList<>();
            MIXED_VIEWS.put(activity, views);
        }
        for (WeakReference<QTQuestionView> ref : views) {
            if (ref.get() == questionView) {
                return;
            }
        }
        views.add(new WeakReference<>(questionView));
    }

    /** Puts every question view switched for this activity back to the stacked layout. */
    public static void resetMixedMode(Activity activity) {
        if (activity == null) {
            return;
        }
        List<WeakReference<QTQuestionView>> views = MIXED_VIEWS.remove(activity);
        if (views == null) {
            return;
        }
        for (WeakReference<QTQuestionView> ref : views) {
            QTQuestionView view = ref.get();
            if (view != null) {
                view.setSideBySide(false);
            }
        }
    }
}
