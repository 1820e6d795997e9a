/*
 * A content type that is always null, though the list is still indexed first.
 */
package com.garvivo.app.ui.screens

private class IndexedItemNullContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
