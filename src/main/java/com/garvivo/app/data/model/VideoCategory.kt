/*
 * One selectable category; both flags default to false unless set explicitly.
 */
package com.garvivo.app.data.model

data class VideoCategory(
    val id: String,
    val label: String,
    val query: String,
    val isTrending: Boolean = false,
    val isPopular: Boolean = false
)
