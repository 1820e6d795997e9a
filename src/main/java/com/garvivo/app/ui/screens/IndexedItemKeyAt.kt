/*
 * Looks up the item at an index and builds its key from both the index and the item.
 */
package com.garvivo.app.ui.screens

private class IndexedItemKeyAt(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
