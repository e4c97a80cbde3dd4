/*
 * Holds typed references to the six id'd views of view_topic_training_do_question: a ViewPager,
 * previous and next image views, an index text, a title bar and a question frame. It also provides
 * factory methods that inflate or bind that layout through ViewDataBinding, using the default
 * component unless one is passed in.
 */
package com.xh.aitutor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.xh.aitutor.R;

/**
 * Abstract; DataBinderMapperImpl builds ViewTopicTrainingDoQuestionBindingImpl when the root tag
 * is "layout/view_topic_training_do_question_0".
 */
public abstract class ViewTopicTrainingDoQuestionBinding extends ViewDataBinding {
    public final FrameLayout flQuestion;
    public final ImageView ivLast;
    public final ImageView ivNext;
    public final ViewPager questionViewPager;
    public final TextView tvIndex;
    public final RelativeLayout viewPagerTitleLayout;

    /**
     * Stores each view once, so the references stay fixed for the life of the binding.
     */
    protected ViewTopicTrainingDoQuestionBinding(Object _bindingComponent, View _root, int _localFieldCount, FrameLayout flQuestion, ImageView ivLast, ImageView ivNext, ViewPager questionViewPager, TextView tvIndex, RelativeLayout viewPagerTitleLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.flQuestion = flQuestion;
        this.ivLast = ivLast;
        this.ivNext = ivNext;
        this.questionViewPager = questionViewPager;
        this.tvIndex = tvIndex;
        this.viewPagerTitleLayout = viewPagerTitleLayout;
    }

    /**
     * With attachToRoot true the inflated tree is added to root; with false, root only supplies
     * layout parameters.
     */
    @Deprecated
    public static ViewTopicTrainingDoQuestionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (ViewTopicTrainingDoQuestionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.view_topic_training_do_question, root, attachToRoot, bindingComponent);
    }

    public static ViewTopicTrainingDoQuestionBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * No parent is given, so the view comes back detached.
     */
    @Deprecated
    public static ViewTopicTrainingDoQuestionBinding inflate(LayoutInflater inflater, Object bindingComponent) {
        return (ViewTopicTrainingDoQuestionBinding) ViewDataBinding.inflateInternal(inflater, R.layout.view_topic_training_do_question, null, false, bindingComponent);
    }

    public static ViewTopicTrainingDoQuestionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Goes through the registered mapper, which throws if the view's tag is not this layout's key.
     */
    @Deprecated
    public static ViewTopicTrainingDoQuestionBinding bind(View view, Object bindingComponent) {
        return (ViewTopicTrainingDoQuestionBinding) bind(bindingComponent, view, R.layout.view_topic_training_do_question);
    }

    public static ViewTopicTrainingDoQuestionBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
}
