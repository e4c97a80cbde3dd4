/*
 * Binds a layout whose LinearLayout root holds six id-tagged views (a frame layout, a relative
 * layout, a text view, two image views and a view pager) and passes them to the superclass as
 * typed fields. The constructor maps the views into an array, attaches the binding to the root and
 * marks it dirty. There are no variables, so executeBindings only clears the dirty flag.
 */
package com.xh.aitutor.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.aitutor.R;

public class ViewTopicTrainingDoQuestionBindingImpl extends ViewTopicTrainingDoQuestionBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        AppMethodBeat.i(20);
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Each id maps to its slot in the bindings array; slot 0 holds the root, so these six ids
        // fill slots 1 to 6.
        sViewsWithIds.put(R.id.fl_question, 1);
        sViewsWithIds.put(R.id.view_pager_title_layout, 2);
        sViewsWithIds.put(R.id.tv_index, 3);
        sViewsWithIds.put(R.id.iv_last, 4);
        sViewsWithIds.put(R.id.iv_next, 5);
        sViewsWithIds.put(R.id.question_view_pager, 6);
        AppMethodBeat.o(20);
    }
    @NonNull
    private final android.widget.LinearLayout rootLayout;

    public ViewTopicTrainingDoQuestionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 7 is the array size: the root at slot 0 plus six mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
        AppMethodBeat.i(16);
        AppMethodBeat.o(16);
    }
    private ViewTopicTrainingDoQuestionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the superclass constructor's order, not the slot numbers, so each cast
        // must match the view at its slot, e.g. slot 6 is question_view_pager and is cast to
        // ViewPager; the 0 means no observed fields.
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (androidx.viewpager.widget.ViewPager) bindings[6]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[2]
            );
        AppMethodBeat.i(17);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Clears the root's layout tag, then attaches this binding to the root view so it can be
        // looked up from the view.
        setRootTag(root);
        invalidateAll();
        AppMethodBeat.o(17);
    }

    @Override
    public void invalidateAll() {
        AppMethodBeat.i(19);
        synchronized(this) {
                // Replaces any earlier value with one dirty bit; requestRebind then schedules
                // executeBindings.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
        AppMethodBeat.o(19);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // There is nothing to bind, so clearing the flags makes hasPendingBindings return
            // false until the next invalidateAll.
            mDirtyFlags = 0;
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
