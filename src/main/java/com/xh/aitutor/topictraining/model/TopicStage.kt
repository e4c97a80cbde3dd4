package com.xh.aitutor.topictraining.model

/**
 * A step of a topic-training session. [type] is the server's step name, compared with
 * Session.curStep and Session.doneSteps; SPECIAL is the free mode with the exercise pane hidden.
 */
enum class TopicStage(val type: String) {
    OVERVIEW("overview"),
    EXAMPLE("example"),
    VARIANT("variant"),
    REPORT("report"),
    SPECIAL("special")
}
