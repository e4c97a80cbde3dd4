/*
 * Gson type token for decoding JSON into an array of string-keyed maps.
 */
package com.xh.aitutor.topictraining.ui

import com.google.gson.reflect.TypeToken

class OnActionTypeToken : TypeToken<Array<Map<String, Any>>>()
