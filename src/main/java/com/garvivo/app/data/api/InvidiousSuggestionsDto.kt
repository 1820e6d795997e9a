/*
 * Holds a search query and its suggestion list, both nullable, which Gson fills from JSON.
 */
package com.garvivo.app.data.api

import com.google.gson.annotations.SerializedName

data class InvidiousSuggestionsDto(
    @SerializedName("query") val query: String?,
    @SerializedName("suggestions") val suggestions: List<String>?
)
