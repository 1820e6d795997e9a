/*
 * Turns a per-string key function into an index lookup over items.
 */
package com.garvivo.app.ui.components

internal class DurationFilterKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
