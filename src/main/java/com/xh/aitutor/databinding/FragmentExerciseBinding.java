/*
 * Exposes typed references to the views of the fragment_exercise layout, plus factory methods that
 * inflate that layout or attach to it. A subclass constructor receives every view already located
 * and stores each in a public final field, so callers reach views without searching the tree. The
 * inflate overloads without a component argument fetch DataBindingUtil.getDefaultComponent() and
 * delegate to the deprecated overloads. Those call ViewDataBinding.inflateInternal with
 * R.layout.fragment_exercise. bind works the same way through ViewDataBinding.bind for a view that
 * already exists.
 */
package com.xh.aitutor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.xh.aitutor.R;
import com.xh.aitutor.topictraining.view.OverviewWebView;
import com.xh.aitutor.topictraining.view.TopicTrainingDoQuestionView;
import com.xh.handwritingtool.weiget.HandWritingToolView;
import com.zhitongyunle.xh_handwriting.HandWritingView;

/**
 * Abstract; instances are FragmentExerciseBindingImpl objects, which DataBinderMapperImpl creates
 * once the root view's tag is "layout/fragment_exercise_0".
 */
public abstract class FragmentExerciseBinding extends ViewDataBinding {
    /**
     * Each field is assigned once in the constructor and never reassigned, so a reference stays
     * tied to the view found at binding time.
     */
    public final LinearLayout btnCollapseSolution;
    public final ImageView btnGetContextTips;
    public final ImageView btnNextVariant;
    public final ImageView btnPrevVariant;
    public final HandWritingToolView handWritingToolView;
    public final LinearLayout layoutExerciseContent;
    public final FrameLayout layoutOverviewContainer;
    public final FrameLayout layoutQuestionContainer;
    public final LinearLayout layoutQuestionStage;
    public final LinearLayout layoutQuestionToolbar;
    public final LinearLayout layoutSolutionStepPanel;
    public final FrameLayout layoutStagePanel;
    public final LinearLayout layoutStageTabs;
    public final LinearLayout layoutVariantAnswerCard;
    public final HandWritingToolView overviewHandWritingToolView;
    public final HandWritingView overviewHandwritingView;
    public final FrameLayout rootExercise;
    public final HorizontalScrollView scrollVariantAnswerCard;
    public final TextView tabExample;
    public final TextView tabOverview;
    public final TextView tabReport;
    public final TextView tabVariant;
    public final TopicTrainingDoQuestionView topicTrainingQuestionView;
    public final TextView tvDebugTimer;
    public final TextView tvQuestionPlaceholder;
    public final TextView tvSolutionStep;
    public final TextView tvStageTitle;
    public final TextView tvSubmit;
    public final OverviewWebView webOverview;
    public final WebView webSolutionStep;

    /**
     * Parameters follow field order rather than layout order. The subclass casts each one from the
     * bindings array by slot, for example btnCollapseSolution from slot 28 and rootExercise from
     * slot 0. _localFieldCount is the number of observable fields tracked, and
     * FragmentExerciseBindingImpl passes 0.
     */
    protected FragmentExerciseBinding(Object _bindingComponent, View _root, int _localFieldCount, LinearLayout btnCollapseSolution, ImageView btnGetContextTips, ImageView btnNextVariant, ImageView btnPrevVariant, HandWritingToolView handWritingToolView, LinearLayout layoutExerciseContent, FrameLayout layoutOverviewContainer, FrameLayout layoutQuestionContainer, LinearLayout layoutQuestionStage, LinearLayout layoutQuestionToolbar, LinearLayout layoutSolutionStepPanel, FrameLayout layoutStagePanel, LinearLayout layoutStageTabs, LinearLayout layoutVariantAnswerCard, HandWritingToolView overviewHandWritingToolView, HandWritingView overviewHandwritingView, FrameLayout rootExercise, HorizontalScrollView scrollVariantAnswerCard, TextView tabExample, TextView tabOverview, TextView tabReport, TextView tabVariant, TopicTrainingDoQuestionView topicTrainingQuestionView, TextView tvDebugTimer, TextView tvQuestionPlaceholder, TextView tvSolutionStep, TextView tvStageTitle, TextView tvSubmit, OverviewWebView webOverview, WebView webSolutionStep) {
        super(_bindingComponent, _root, _localFieldCount);
        this.btnCollapseSolution = btnCollapseSolution;
        this.btnGetContextTips = btnGetContextTips;
        this.btnNextVariant = btnNextVariant;
        this.btnPrevVariant = btnPrevVariant;
        this.handWritingToolView = handWritingToolView;
        this.layoutExerciseContent = layoutExerciseContent;
        this.layoutOverviewContainer = layoutOverviewContainer;
        this.layoutQuestionContainer = layoutQuestionContainer;
        this.layoutQuestionStage = layoutQuestionStage;
        this.layoutQuestionToolbar = layoutQuestionToolbar;
        this.layoutSolutionStepPanel = layoutSolutionStepPanel;
        this.layoutStagePanel = layoutStagePanel;
        this.layoutStageTabs = layoutStageTabs;
        this.layoutVariantAnswerCard = layoutVariantAnswerCard;
        this.overviewHandWritingToolView = overviewHandWritingToolView;
        this.overviewHandwritingView = overviewHandwritingView;
        this.rootExercise = rootExercise;
        this.scrollVariantAnswerCard = scrollVariantAnswerCard;
        this.tabExample = tabExample;
        this.tabOverview = tabOverview;
        this.tabReport = tabReport;
        this.tabVariant = tabVariant;
        this.topicTrainingQuestionView = topicTrainingQuestionView;
        this.tvDebugTimer = tvDebugTimer;
        this.tvQuestionPlaceholder = tvQuestionPlaceholder;
        this.tvSolutionStep = tvSolutionStep;
        this.tvStageTitle = tvStageTitle;
        this.tvSubmit = tvSubmit;
        this.webOverview = webOverview;
        this.webSolutionStep = webSolutionStep;
    }

    /**
     * Inflates with an explicit component. When attachToRoot is true the inflated tree is added to
     * root; otherwise root only supplies layout parameters.
     */
    @Deprecated
    public static FragmentExerciseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, Object bindingComponent) {
        return (FragmentExerciseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_exercise, root, attachToRoot, bindingComponent);
    }

    /**
     * Preferred form: same as the overload above, using the default component.
     */
    public static FragmentExerciseBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Inflates with a null parent, so no container layout parameters are applied and the result
     * comes back detached.
     */
    @Deprecated
    public static FragmentExerciseBinding inflate(LayoutInflater inflater, Object bindingComponent) {
        return (FragmentExerciseBinding) ViewDataBinding.inflateInternal(inflater, R.layout.fragment_exercise, null, false, bindingComponent);
    }

    /**
     * Same as the overload above, using the default component.
     */
    public static FragmentExerciseBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Binds a view that is already inflated. Resolution goes through the mapper, so a root whose
     * tag is not "layout/fragment_exercise_0" throws IllegalArgumentException in
     * DataBinderMapperImpl.getDataBinder.
     */
    @Deprecated
    public static FragmentExerciseBinding bind(View view, Object bindingComponent) {
        return (FragmentExerciseBinding) bind(bindingComponent, view, R.layout.fragment_exercise);
    }

    /**
     * Uses the default component; the cast in the overload above assumes the view came from
     * fragment_exercise.
     */
    public static FragmentExerciseBinding bind(View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
}
