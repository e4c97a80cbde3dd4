/*
 * Concrete binding for the composite-parent layout: it maps the FrameLayout root and the single
 * qt_question_view_for_complex view into a two-slot array and passes slot 1 to the superclass. Its
 * dirty-flag bookkeeping covers only the initial rebind, because the layout has no variables or
 * observed fields. AppMethodBeat.i and .o calls with matching arguments bracket bodies for Matrix
 * method tracing.
 */
package com.xh.aitutor.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.aitutor.R;

public class ViewTopicTrainingQuestionCompositeParentBindingImpl extends ViewTopicTrainingQuestionCompositeParentBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        AppMethodBeat.i(10);
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 1 of the bindings array; slot 0 is reserved for the root.
        sViewsWithIds.put(R.id.qt_question_view_for_complex, 1);
        AppMethodBeat.o(10);
    }
    @NonNull
    private final android.widget.FrameLayout rootLayout;

    public ViewTopicTrainingQuestionCompositeParentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 2 sizes the array for the root plus one mapped view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
        AppMethodBeat.i(7);
        AppMethodBeat.o(7);
    }
    private ViewTopicTrainingQuestionCompositeParentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The cast must match the view type at slot 1; the 0 local field count means nothing is
        // observed.
        super(bindingComponent, root, 0
            , (com.xh.questiontype.QTQuestionView) bindings[1]
            );
        AppMethodBeat.i(8);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        // After the root's layout tag is cleared, setRootTag attaches this binding to the root so
        // lookups from the view find it.
        setRootTag(root);
        // Runs last, after every field is assigned, so the first scheduled rebind sees a complete
        // binding.
        invalidateAll();
        AppMethodBeat.o(8);
    }

    @Override
    public void invalidateAll() {
        AppMethodBeat.i(9);
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
        AppMethodBeat.o(9);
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
        // With no layout variables, every id is accepted and the value is ignored.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change ever triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with all bits set, so the binding reads as pending until the constructor's
     * invalidateAll sets it to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
