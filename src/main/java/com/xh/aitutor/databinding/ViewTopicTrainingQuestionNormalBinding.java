/*
 * Typed binding for the normal question layout, holding its one QTQuestionView. All inflate
 * overloads route to inflateInternal with R.layout.view_topic_training_question_normal, and both
 * bind overloads route to the static bind with that id. Overloads lacking a component fall back to
 * DataBindingUtil's default component. ViewTopicTrainingQuestionNormalBindingImpl fills the field
 * from slot 1 of its mapped views.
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

public abstract class ViewTopicTrainingQuestionNormalBinding extends ViewDataBinding {
    @NonNull
    public final QTQuestionView qtQuestionView;

    protected ViewTopicTrainingQuestionNormalBinding(Object _bindingComponent, View _root, int _localFieldCount
        , QTQuestionView qtQuestionView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.qtQuestionView = qtQuestionView;
    }

    @NonNull
    public static ViewTopicTrainingQuestionNormalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Supplies the default component so the full overload does the work.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewTopicTrainingQuestionNormalBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Pass a non-null root for correct layout params; attachToRoot then decides whether the
        // view is also added to it.
        return ViewDataBinding.<ViewTopicTrainingQuestionNormalBinding>inflateInternal(inflater, R.layout.view_topic_training_question_normal, root, attachToRoot, component);
    }

    @NonNull
    public static ViewTopicTrainingQuestionNormalBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewTopicTrainingQuestionNormalBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // A null parent and false return the inflated view detached, with no parent layout params.
        return ViewDataBinding.<ViewTopicTrainingQuestionNormalBinding>inflateInternal(inflater, R.layout.view_topic_training_question_normal, null, false, component);
    }

    @NonNull
    public static ViewTopicTrainingQuestionNormalBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewTopicTrainingQuestionNormalBinding bind(@NonNull View view, @Nullable Object component) {
        // Produces the binding for a view already inflated from this layout; a view from another
        // layout would not match the cast.
        return (ViewTopicTrainingQuestionNormalBinding)bind(component, view, R.layout.view_topic_training_question_normal);
    }
}
