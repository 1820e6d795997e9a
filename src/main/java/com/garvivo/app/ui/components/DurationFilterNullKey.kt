/*
 * Ignores its argument and returns null for any item given.
 */
package com.garvivo.app.ui.components

internal object DurationFilterNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
