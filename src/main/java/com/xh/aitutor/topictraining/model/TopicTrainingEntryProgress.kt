/*
 * Immutable snapshot of a topic's progress through overview, example, variant and report stages.
 */
package com.xh.aitutor.topictraining.model

data class TopicTrainingEntryProgress(
    val overviewViewed: Boolean,
    val exampleStatus: ExampleEntryStatus,
    val variantStatus: VariantEntryStatus,
    val reportGenerated: Boolean,
    val completedVariantCount: Int = 0
)
