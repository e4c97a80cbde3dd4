/*
 * Holds an unsent chat input: its text, image paths, scene and picked text.
 */
package com.xh.aitutor.topictraining.model

data class ChatDraftSnapshot(
    val inputText: String = "",
    val imagePaths: List<String> = emptyList(),
    val messageScene: String = "",
    val pickText: String = ""
)
