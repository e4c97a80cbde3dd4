/*
 * Resolves five layout resources of this module to their binding classes, and answers the reverse
 * lookups from tag to layout and from id to name. getDataBinder turns a resource id into a small
 * internal code through INTERNAL_LAYOUT_ID_LOOKUP. It then checks that the root view's tag equals
 * the matching layout key string, and only then builds the concrete binding. getLayoutId goes the
 * other way, from that tag string to the resource id, using the InnerLayoutIdLookup table. Every
 * method brackets its work with AppMethodBeat.i and AppMethodBeat.o calls carrying the same
 * number, including before each throw.
 */
package com.xh.aitutor;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.aitutor.databinding.FragmentExerciseBindingImpl;
import com.xh.aitutor.databinding.ViewTopicTrainingDoQuestionBindingImpl;
import com.xh.aitutor.databinding.ViewTopicTrainingQuestionCompositeParentBindingImpl;
import com.xh.aitutor.databinding.ViewTopicTrainingQuestionNormalBindingImpl;
import com.xh.aitutor.databinding.ViewTopicTrainingSonQuestionBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Internal codes start at 1 because SparseIntArray.get yields 0 for a missing key, so 0 can
     * only mean an unknown layout.
     */
    private static final int LAYOUT_FRAGMENTEXERCISE = 1;
    private static final int LAYOUT_VIEWTOPICTRAININGDOQUESTION = 2;
    private static final int LAYOUT_VIEWTOPICTRAININGQUESTIONCOMPOSITEPARENT = 3;
    private static final int LAYOUT_VIEWTOPICTRAININGQUESTIONNORMAL = 4;
    private static final int LAYOUT_VIEWTOPICTRAININGSONQUESTION = 5;
    /**
     * Maps each of the five layout resource ids to its internal code; it is filled once by the
     * static initializer below and only read afterwards.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP;

    /**
     * Kept in a nested class so the tag-to-resource table is built the first time getLayoutId
     * reads it, not when the mapper class loads.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys;

        static {
            AppMethodBeat.i(29);
            sKeys = new HashMap<>(5);
            // Keys carry the _0 suffix, the same string getDataBinder expects as the root view's
            // tag, so a tag read from an inflated view can be passed straight to getLayoutId.
            sKeys.put("layout/fragment_exercise_0", Integer.valueOf(R.layout.fragment_exercise));
            sKeys.put("layout/view_topic_training_do_question_0", Integer.valueOf(R.layout.view_topic_training_do_question));
            sKeys.put("layout/view_topic_training_question_composite_parent_0", Integer.valueOf(R.layout.view_topic_training_question_composite_parent));
            sKeys.put("layout/view_topic_training_question_normal_0", Integer.valueOf(R.layout.view_topic_training_question_normal));
            sKeys.put("layout/view_topic_training_son_question_0", Integer.valueOf(R.layout.view_topic_training_son_question));
            AppMethodBeat.o(29);
        }
    }

    /**
     * Lazily built table from BR id to name, holding one entry that matches BR._all.
     */
    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<>(1);

        static {
            AppMethodBeat.i(21);
            sKeys.put(0, "_all");
            AppMethodBeat.o(21);
        }
    }

    static {
        AppMethodBeat.i(28);
        INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_exercise, LAYOUT_FRAGMENTEXERCISE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_topic_training_do_question, LAYOUT_VIEWTOPICTRAININGDOQUESTION);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_topic_training_question_composite_parent, LAYOUT_VIEWTOPICTRAININGQUESTIONCOMPOSITEPARENT);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_topic_training_question_normal, LAYOUT_VIEWTOPICTRAININGQUESTIONNORMAL);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.view_topic_training_son_question, LAYOUT_VIEWTOPICTRAININGSONQUESTION);
        AppMethodBeat.o(28);
    }

    /**
     * Builds the binding for a single-root layout. Example: R.layout.fragment_exercise maps to
     * code 1. If the view's tag is "layout/fragment_exercise_0", a FragmentExerciseBindingImpl is
     * returned; any other tag throws IllegalArgumentException, and a null tag throws
     * RuntimeException. A resource id missing from the table gives code 0, and the method returns
     * null without reading the tag.
     */
    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        AppMethodBeat.i(23);
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if (localizedLayoutId > 0) {
            Object tag = view.getTag();
            // The tag is what ties the view to one layout, so a view without one cannot be matched
            // and is rejected before the switch.
            if (tag == null) {
                RuntimeException runtimeException = new RuntimeException("view must have a tag");
                AppMethodBeat.o(23);
                throw runtimeException;
            }
            // The switch covers all five codes the table can yield, so for a known layout each
            // path either returns a binding or throws, and none reaches the null return.
            switch (localizedLayoutId) {
                case LAYOUT_FRAGMENTEXERCISE:
                    // equals is called on the literal, so a tag that is not a String fails the
                    // match and reaches the throw below.
                    if ("layout/fragment_exercise_0".equals(tag)) {
                        FragmentExerciseBindingImpl fragmentExerciseBindingImpl = new FragmentExerciseBindingImpl(component, view);
                        AppMethodBeat.o(23);
                        return fragmentExerciseBindingImpl;
                    }
                    IllegalArgumentException illegalArgumentException = new IllegalArgumentException("The tag for fragment_exercise is invalid. Received: " + tag);
                    AppMethodBeat.o(23);
                    throw illegalArgumentException;
                case LAYOUT_VIEWTOPICTRAININGDOQUESTION:
                    if ("layout/view_topic_training_do_question_0".equals(tag)) {
                        ViewTopicTrainingDoQuestionBindingImpl viewTopicTrainingDoQuestionBindingImpl = new ViewTopicTrainingDoQuestionBindingImpl(component, view);
                        AppMethodBeat.o(23);
                        return viewTopicTrainingDoQuestionBindingImpl;
                    }
                    IllegalArgumentException illegalArgumentException2 = new IllegalArgumentException("The tag for view_topic_training_do_question is invalid. Received: " + tag);
                    AppMethodBeat.o(23);
                    throw illegalArgumentException2;
                case LAYOUT_VIEWTOPICTRAININGQUESTIONCOMPOSITEPARENT:
                    if ("layout/view_topic_training_question_composite_parent_0".equals(tag)) {
                        ViewTopicTrainingQuestionCompositeParentBindingImpl viewTopicTrainingQuestionCompositeParentBindingImpl = new ViewTopicTrainingQuestionCompositeParentBindingImpl(component, view);
                        AppMethodBeat.o(23);
                        return viewTopicTrainingQuestionCompositeParentBindingImpl;
                    }
                    IllegalArgumentException illegalArgumentException3 = new IllegalArgumentException("The tag for view_topic_training_question_composite_parent is invalid. Received: " + tag);
                    AppMethodBeat.o(23);
                    throw illegalArgumentException3;
                case LAYOUT_VIEWTOPICTRAININGQUESTIONNORMAL:
                    if ("layout/view_topic_training_question_normal_0".equals(tag)) {
                        ViewTopicTrainingQuestionNormalBindingImpl viewTopicTrainingQuestionNormalBindingImpl = new ViewTopicTrainingQuestionNormalBindingImpl(component, view);
                        AppMethodBeat.o(23);
                        return viewTopicTrainingQuestionNormalBindingImpl;
                    }
                    IllegalArgumentException illegalArgumentException4 = new IllegalArgumentException("The tag for view_topic_training_question_normal is invalid. Received: " + tag);
                    AppMethodBeat.o(23);
                    throw illegalArgumentException4;
                case LAYOUT_VIEWTOPICTRAININGSONQUESTION:
                    if ("layout/view_topic_training_son_question_0".equals(tag)) {
                        ViewTopicTrainingSonQuestionBindingImpl viewTopicTrainingSonQuestionBindingImpl = new ViewTopicTrainingSonQuestionBindingImpl(component, view);
                        AppMethodBeat.o(23);
                        return viewTopicTrainingSonQuestionBindingImpl;
                    }
                    IllegalArgumentException illegalArgumentException5 = new IllegalArgumentException("The tag for view_topic_training_son_question is invalid. Received: " + tag);
                    AppMethodBeat.o(23);
                    throw illegalArgumentException5;
            }
        }
        // Reached only for layout ids absent from INTERNAL_LAYOUT_ID_LOOKUP.
        AppMethodBeat.o(23);
        return null;
    }

    /**
     * Multi-root overload that never yields a binding. It returns null for a null or empty array,
     * an unknown layout, or a tagged first view. It throws only when a known layout's first view
     * has no tag.
     */
    @Override // androidx.databinding.DataBinderMapper
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        AppMethodBeat.i(24);
        if (views == null || views.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) <= 0 || views[0].getTag() != null) {
            AppMethodBeat.o(24);
            return null;
        }
        RuntimeException runtimeException = new RuntimeException("view must have a tag");
        AppMethodBeat.o(24);
        throw runtimeException;
    }

    /**
     * Reverse lookup from a root view tag to its layout resource id. Example:
     * "layout/view_topic_training_do_question_0" gives R.layout.view_topic_training_do_question,
     * while a null tag or any other string gives 0.
     */
    @Override // androidx.databinding.DataBinderMapper
    public int getLayoutId(String tag) {
        AppMethodBeat.i(25);
        // Returning early on null also avoids initializing InnerLayoutIdLookup.
        if (tag == null) {
            AppMethodBeat.o(25);
            return 0;
        }
        Integer num = InnerLayoutIdLookup.sKeys.get(tag);
        // 0 stands for not found, the same sentinel INTERNAL_LAYOUT_ID_LOOKUP uses.
        int intValue = num != null ? num.intValue() : 0;
        AppMethodBeat.o(25);
        return intValue;
    }

    /**
     * Id 0 gives "_all"; any other id gives null, because SparseArray.get returns null for a
     * missing key.
     */
    @Override // androidx.databinding.DataBinderMapper
    public String convertBrIdToString(int id) {
        AppMethodBeat.i(26);
        String str = InnerBrLookup.sKeys.get(id);
        AppMethodBeat.o(26);
        return str;
    }

    /**
     * Builds a new list on each call holding mappers from five other packages, one of them the
     * androidx base adapters.
     */
    @Override // androidx.databinding.DataBinderMapper
    public List<DataBinderMapper> collectDependencies() {
        AppMethodBeat.i(27);
        ArrayList<DataBinderMapper> arrayList = new ArrayList<>(5);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        arrayList.add(new com.chad.library.DataBinderMapperImpl());
        arrayList.add(new com.xh.photoplus.DataBinderMapperImpl());
        arrayList.add(new com.xh.wronganswermodule.DataBinderMapperImpl());
        arrayList.add(new com.zaze.utils.DataBinderMapperImpl());
        AppMethodBeat.o(27);
        return arrayList;
    }
}
