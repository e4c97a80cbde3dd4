/*
 * Gson-mapped subscription record; every field is nullable, so absent JSON keys stay null.
 */
package com.xh.aitutor.subscription

import com.google.gson.annotations.SerializedName

data class UserSpecifySubscribeResponse(
    val old: Boolean? = null,
    val period: Long? = null,
    val series: Int? = null,
    val status: Int? = null,
    @SerializedName("subscriptionServiceId")
    val subscriptionServiceId: String? = null,
)
