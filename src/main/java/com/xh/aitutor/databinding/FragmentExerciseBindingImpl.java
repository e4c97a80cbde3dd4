/*
 * Concrete binding for fragment_exercise: it locates the layout's views once, hands them to the
 * parent's fields, and tracks pending work in a dirty-flag word. The static table sViewsWithIds
 * gives each id'd view a slot from 1 to 29. mapBindings fills a 30-slot array with the root in
 * slot 0, and the private constructor casts each slot into a superclass field. The layout binds no
 * expressions, so executeBindings only clears the flags that the constructor and invalidateAll
 * set.
 */
package com.xh.aitutor.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.aitutor.R;
import com.xh.aitutor.topictraining.view.OverviewWebView;
import com.xh.aitutor.topictraining.view.TopicTrainingDoQuestionView;
import com.xh.handwritingtool.weiget.HandWritingToolView;
import com.zhitongyunle.xh_handwriting.HandWritingView;

public class FragmentExerciseBindingImpl extends FragmentExerciseBinding {
    /**
     * Null because this layout includes no other binding layouts.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view id to array slot. Slots must stay unique and below 30, the size passed to
     * mapBindings, or the casts in the private constructor would pick up the wrong view.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Bit set of pending rebinds; invalidateAll, hasPendingBindings and executeBindings touch it
     * under synchronized(this).
     */
    private long mDirtyFlags;

    static {
        AppMethodBeat.i(14);
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layout_exercise_content, 1);
        sViewsWithIds.put(R.id.tv_stage_title, 2);
        sViewsWithIds.put(R.id.layout_stage_panel, 3);
        sViewsWithIds.put(R.id.layout_overview_container, 4);
        sViewsWithIds.put(R.id.web_overview, 5);
        sViewsWithIds.put(R.id.overview_handwriting_view, 6);
        sViewsWithIds.put(R.id.layout_question_toolbar, 7);
        sViewsWithIds.put(R.id.scroll_variant_answer_card, 8);
        sViewsWithIds.put(R.id.layout_variant_answer_card, 9);
        sViewsWithIds.put(R.id.overview_hand_writing_tool_view, 10);
        sViewsWithIds.put(R.id.hand_writing_tool_view, 11);
        sViewsWithIds.put(R.id.tv_solution_step, 12);
        sViewsWithIds.put(R.id.btn_get_context_tips, 13);
        sViewsWithIds.put(R.id.btn_prev_variant, 14);
        sViewsWithIds.put(R.id.btn_next_variant, 15);
        sViewsWithIds.put(R.id.tv_submit, 16);
        sViewsWithIds.put(R.id.layout_question_stage, 17);
        sViewsWithIds.put(R.id.layout_question_container, 18);
        sViewsWithIds.put(R.id.topic_training_question_view, 19);
        sViewsWithIds.put(R.id.tv_question_placeholder, 20);
        sViewsWithIds.put(R.id.layout_stage_tabs, 21);
        sViewsWithIds.put(R.id.tab_overview, 22);
        sViewsWithIds.put(R.id.tab_example, 23);
        sViewsWithIds.put(R.id.tab_variant, 24);
        sViewsWithIds.put(R.id.tab_report, 25);
        sViewsWithIds.put(R.id.tv_debug_timer, 26);
        sViewsWithIds.put(R.id.layout_solution_step_panel, 27);
        sViewsWithIds.put(R.id.btn_collapse_solution, 28);
        sViewsWithIds.put(R.id.web_solution_step, 29);
        AppMethodBeat.o(14);
    }

    public FragmentExerciseBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the tree under root and returns 30 entries indexed by the slots in
        // sViewsWithIds, with the root in slot 0.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 30, sIncludes, sViewsWithIds));
        AppMethodBeat.i(11);
        AppMethodBeat.o(11);
    }

    private FragmentExerciseBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Each cast must match the view type at its slot. For example, slot 5 is R.id.web_overview
        // and becomes the OverviewWebView webOverview, while slot 29 becomes the plain WebView
        // webSolutionStep.
        super(bindingComponent, root, 0, (LinearLayout) bindings[28], (ImageView) bindings[13], (ImageView) bindings[15], (ImageView) bindings[14], (HandWritingToolView) bindings[11], (LinearLayout) bindings[1], (FrameLayout) bindings[4], (FrameLayout) bindings[18], (LinearLayout) bindings[17], (LinearLayout) bindings[7], (LinearLayout) bindings[27], (FrameLayout) bindings[3], (LinearLayout) bindings[21], (LinearLayout) bindings[9], (HandWritingToolView) bindings[10], (HandWritingView) bindings[6], (FrameLayout) bindings[0], (HorizontalScrollView) bindings[8], (TextView) bindings[23], (TextView) bindings[22], (TextView) bindings[25], (TextView) bindings[24], (TopicTrainingDoQuestionView) bindings[19], (TextView) bindings[26], (TextView) bindings[20], (TextView) bindings[12], (TextView) bindings[2], (TextView) bindings[16], (OverviewWebView) bindings[5], (WebView) bindings[29]);
        AppMethodBeat.i(12);
        // -1L sets every bit, so the binding starts out dirty.
        this.mDirtyFlags = -1L;
        // Clears the layout key tag the mapper matched on; setRootTag then links the root view
        // back to this binding.
        this.rootExercise.setTag(null);
        setRootTag(root);
        invalidateAll();
        AppMethodBeat.o(12);
    }

    @Override // androidx.databinding.ViewDataBinding
    public void invalidateAll() {
        try {
            AppMethodBeat.i(13);
            synchronized (this) {
                // One set bit is enough for hasPendingBindings to report work until
                // executeBindings clears it.
                this.mDirtyFlags = 1;
            }
            // The flag is set first, so the rebind that requestRebind schedules sees pending work.
            requestRebind();
            AppMethodBeat.o(13);
        } catch (Throwable th) {
            // rethrow passes any throwable through unchanged, checked ones included.
            throw rethrow(th);
        }
    }

    /**
     * True from construction or invalidateAll until executeBindings runs.
     */
    @Override // androidx.databinding.ViewDataBinding
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * There are no bound expressions to apply to views, so this only resets the flags and
     * hasPendingBindings turns false.
     */
    @Override // androidx.databinding.ViewDataBinding
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    /**
     * Returns false because no observable fields are registered; the superclass was given a local
     * field count of 0.
     */
    @Override // androidx.databinding.ViewDataBinding
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override // androidx.databinding.ViewDataBinding
    public boolean setVariable(int variableId, Object variable) {
        return true;
    }

    // Rethrows any throwable unchecked, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
