/*
 * Fetches autocomplete suggestions for the typed text, returning an empty list whenever nothing
 * usable comes back.
 */
package com.garvivo.app.data.repository

/** Suggestions while the user types in the search bar. */
suspend fun VideoRepository.loadSearchSuggestions(query: String): List<String> {
    // Blank input never reaches the network; other input is sent trimmed.
    if (query.isBlank()) return emptyList()
    return try {
        val response = api.searchSuggestions(query.trim())
        if (response.isSuccessful) {
            response.body()?.suggestions ?: emptyList()
        } else {
            emptyList()
        }
    } catch (e: Exception) {
        emptyList()
    }
}
