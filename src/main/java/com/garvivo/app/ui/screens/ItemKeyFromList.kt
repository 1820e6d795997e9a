/*
 * Maps a list index to the key function's result for the item at that index.
 */
package com.garvivo.app.ui.screens

private class ItemKeyFromList(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
