/*
 * Resolves the content type for an index by applying contentType to the string at that index.
 */
package com.garvivo.app.ui.components

internal class DurationFilterContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
