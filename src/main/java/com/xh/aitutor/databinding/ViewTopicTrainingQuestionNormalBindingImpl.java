/*
 * Concrete binding for the normal question layout: it maps the FrameLayout root and
 * qt_question_view into a two-slot array and hands slot 1 to the superclass. The constructor
 * attaches the binding to the root and marks it dirty once. The layout has no variables or
 * observed fields, so executeBindings just resets the dirty flag. Matching AppMethodBeat.i and .o
 * calls bracket bodies for Matrix tracing.
 */
package com.xh.aitutor.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.aitutor.R;

public class ViewTopicTrainingQuestionNormalBindingImpl extends ViewTopicTrainingQuestionNormalBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        AppMethodBeat.i(18);
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // qt_question_view goes to slot 1, after the root at slot 0.
        sViewsWithIds.put(R.id.qt_question_view, 1);
        AppMethodBeat.o(18);
    }
    @NonNull
    private final android.widget.FrameLayout rootLayout;

    public ViewTopicTrainingQuestionNormalBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Array size 2 equals the root plus one view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
        AppMethodBeat.i(1);
        AppMethodBeat.o(1);
    }
    private ViewTopicTrainingQuestionNormalBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 is cast to QTQuestionView to match the superclass parameter; the 0 means no
        // observed fields.
        super(bindingComponent, root, 0
            , (com.xh.questiontype.QTQuestionView) bindings[1]
            );
        AppMethodBeat.i(2);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The root's layout tag is cleared first, then setRootTag stores this binding on the root
        // for later lookups from the view.
        setRootTag(root);
        invalidateAll();
        AppMethodBeat.o(2);
    }

    @Override
    public void invalidateAll() {
        AppMethodBeat.i(15);
        synchronized(this) {
                // A single dirty bit is enough because there is only one thing to rebind;
                // requestRebind then schedules executeBindings.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
        AppMethodBeat.o(15);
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
        // There are no layout variables, so every id is reported as set and the value is dropped.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags ends the pending state that hasPendingBindings reports.
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits are set at first, so the binding counts as pending until invalidateAll narrows the
     * flags to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
