/*
 * Typed binding for the son-question layout, exposing its one QTQuestionView as qtSonQuestionView.
 * Inflate overloads forward to inflateInternal with R.layout.view_topic_training_son_question, and
 * bind overloads forward to the static bind with the same id. Overloads without a component use
 * DataBindingUtil's default one. ViewTopicTrainingSonQuestionBindingImpl passes the view mapped at
 * slot 1.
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

public abstract class ViewTopicTrainingSonQuestionBinding extends ViewDataBinding {
    @NonNull
    public final QTQuestionView qtSonQuestionView;

    protected ViewTopicTrainingSonQuestionBinding(Object _bindingComponent, View _root, int _localFieldCount
        , QTQuestionView qtSonQuestionView) {
        super(_bindingComponent, _root, _localFieldCount);
        this.qtSonQuestionView = qtSonQuestionView;
    }

    @NonNull
    public static ViewTopicTrainingSonQuestionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Forwards with the default component so the component-taking overload does the inflation.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewTopicTrainingSonQuestionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With a non-null root the inflated view gets that parent's layout params, and
        // attachToRoot decides whether it is also added.
        return ViewDataBinding.<ViewTopicTrainingSonQuestionBinding>inflateInternal(inflater, R.layout.view_topic_training_son_question, root, attachToRoot, component);
    }

    @NonNull
    public static ViewTopicTrainingSonQuestionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ViewTopicTrainingSonQuestionBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // The null parent and false return a detached view without parent layout params.
        return ViewDataBinding.<ViewTopicTrainingSonQuestionBinding>inflateInternal(inflater, R.layout.view_topic_training_son_question, null, false, component);
    }

    @NonNull
    public static ViewTopicTrainingSonQuestionBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ViewTopicTrainingSonQuestionBinding bind(@NonNull View view, @Nullable Object component) {
        // Returns the binding for a view already inflated from this layout; the cast relies on the
        // layout id matching.
        return (ViewTopicTrainingSonQuestionBinding)bind(component, view, R.layout.view_topic_training_son_question);
    }
}
