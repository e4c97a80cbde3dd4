package com.xh.aitutor.topictraining.model

import androidx.annotation.StringRes
import com.xh.aitutor.R

/**
 * The tabs of the exercise pane. EXAMPLE and VARIANT are the question stages; REPORT opens the
 * report and is never kept as the current stage.
 */
enum class LearningStage(@StringRes val titleRes: Int) {
    OVERVIEW(R.string.learning_stage_overview),
    EXAMPLE(R.string.learning_stage_example),
    VARIANT(R.string.learning_stage_variant),
    REPORT(R.string.learning_stage_report);

    companion object {
        /** The stage a fresh topic session opens on. */
        fun defaultStage(): LearningStage = OVERVIEW
    }
}
