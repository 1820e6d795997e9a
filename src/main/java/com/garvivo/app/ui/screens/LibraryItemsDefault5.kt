/*
 * Ignores its argument and always returns null, and one shared instance serves as a lazy-list item
 * default.
 */
package com.garvivo.app.ui.screens

/**
 * @see androidx.compose.foundation.lazy.items
 */
@Suppress("FunctionName", "kotlin:S100")
internal object LibraryItemsDefault5 : (Any?) -> Void? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") arg: Any?): Void? = null
}
