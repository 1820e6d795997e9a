/*
 * Adapts a per-item content-type function to a per-index one; out-of-range indexes throw.
 */
package com.garvivo.app.ui.screens

class GridItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
