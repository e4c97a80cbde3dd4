/*
 * Typed binding for the composite-parent question layout, exposing its one QTQuestionView as a
 * field set by the constructor. Each inflate overload ends in ViewDataBinding.inflateInternal with
 * this layout's resource id. Each bind overload ends in the static bind with the same id.
 * Overloads without a component argument pass DataBindingUtil's default component.
 * ViewTopicTrainingQuestionCompositeParentBindingImpl supplies the view found at slot 1 of the
 * mapped tree.
 */
package com.xh.aitutor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.xh.aitutor.R;
import com.xh.questiontype.QTQuestionView;

public abstract class ViewTopicTrainingQuestionCompositeParentBinding extends ViewDataBinding {
    @NonNull
    public final QTQuestionView qtQuestionViewForComplex;

    protected ViewTopicTrainingQuestionCompositeParentBinding(Object _bindingComponent, View _root, int _localFieldCount
        , QTQuestionView qtQuestionViewForComplex) {
        super(_bindingComponent, _root, _localFieldCount);
        this.qtQuestionViewForComplex = qtQuestionViewForComplex;
    }

    @NonNull
    public static ViewTopicTrainingQuestionCompositeParentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component, so callers without a custom DataBindingComponent
        // can use this overload.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewTopicTrainingQuestionCompositeParentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // attachToRoot decides whether the inflated tree is added to root; with a null root
        // nothing is attached.
        return ViewDataBinding.<ViewTopicTrainingQuestionCompositeParentBinding>inflateInternal(inflater, R.layout.view_topic_training_question_composite_parent, root, attachToRoot, component);
    }

    @NonNull
    public static ViewTopicTrainingQuestionCompositeParentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewTopicTrainingQuestionCompositeParentBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Passes a null parent and false, so the view comes back unattached and without parent
        // layout params.
        return ViewDataBinding.<ViewTopicTrainingQuestionCompositeParentBinding>inflateInternal(inflater, R.layout.view_topic_training_question_composite_parent, null, false, component);
    }

    @NonNull
    public static ViewTopicTrainingQuestionCompositeParentBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewTopicTrainingQuestionCompositeParentBinding bind(@NonNull View view, @Nullable Object component) {
        // Turns an already-inflated view of this layout into its binding; the cast assumes the
        // view came from this layout.
        return (ViewTopicTrainingQuestionCompositeParentBinding)bind(component, view, R.layout.view_topic_training_question_composite_parent);
    }
}
