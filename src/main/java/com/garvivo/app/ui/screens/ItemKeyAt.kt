/*
 * Turns an item key function into an index-based one by looking up the item in the list.
 */
package com.garvivo.app.ui.screens

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
