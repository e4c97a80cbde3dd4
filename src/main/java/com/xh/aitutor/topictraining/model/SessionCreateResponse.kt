/*
 * Holds a created session's id and whether its report was generated.
 */
package com.xh.aitutor.topictraining.model

data class SessionCreateResponse(
    val id: Int,
    val report_generated: Boolean
)
