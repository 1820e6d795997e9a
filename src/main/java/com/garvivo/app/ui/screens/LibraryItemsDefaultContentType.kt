/*
 * Ignores its argument and always returns null, and one shared instance serves as the default
 * content type of lazy-list items.
 */
package com.garvivo.app.ui.screens

/**
 * @see androidx.compose.foundation.lazy.items
 */
internal object LibraryItemsDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Nothing? = null
}
