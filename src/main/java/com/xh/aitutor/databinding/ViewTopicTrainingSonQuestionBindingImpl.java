/*
 * Concrete binding for the son-question layout: it maps the FrameLayout root and
 * qt_son_question_view into a two-slot array and gives slot 1 to the superclass. The constructor
 * attaches the binding to the root and calls invalidateAll. With no variables or observed fields,
 * executeBindings only resets the dirty flag. Paired AppMethodBeat.i and .o calls with equal
 * arguments bracket bodies for Matrix tracing.
 */
package com.xh.aitutor.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.aitutor.R;

public class ViewTopicTrainingSonQuestionBindingImpl extends ViewTopicTrainingSonQuestionBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        AppMethodBeat.i(6);
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot 1 holds qt_son_question_view; slot 0 is kept for the root.
        sViewsWithIds.put(R.id.qt_son_question_view, 1);
        AppMethodBeat.o(6);
    }
    @NonNull
    private final android.widget.FrameLayout rootLayout;

    public ViewTopicTrainingSonQuestionBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 2 counts the root plus the one id-tagged view.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
        AppMethodBeat.i(3);
        AppMethodBeat.o(3);
    }
    private ViewTopicTrainingSonQuestionBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 1 is cast to QTQuestionView for the superclass field; 0 local fields means nothing
        // is observed.
        super(bindingComponent, root, 0
            , (com.xh.questiontype.QTQuestionView) bindings[1]
            );
        AppMethodBeat.i(4);
        this.rootLayout = (android.widget.FrameLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Once the root's layout tag is cleared, setRootTag links this binding to the root so it
        // can be retrieved from the view.
        setRootTag(root);
        // Called after all fields are assigned, so the first rebind runs on a fully built binding.
        invalidateAll();
        AppMethodBeat.o(4);
    }

    @Override
    public void invalidateAll() {
        AppMethodBeat.i(5);
        synchronized(this) {
                // A single dirty bit marks the pending rebind, and requestRebind schedules it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
        AppMethodBeat.o(5);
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
        // No variables are declared, so any id is accepted and the value discarded.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole rebind; hasPendingBindings then returns false.
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits are set at first, so the binding reads as pending until invalidateAll sets it to 1.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
