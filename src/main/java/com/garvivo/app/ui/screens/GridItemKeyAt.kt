/*
 * Adapts a per-item key function to a per-index one via items[index].
 */
package com.garvivo.app.ui.screens

class GridItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
