/*
 * Gives every item a null content type, so all comments share one type.
 */
package com.garvivo.app.ui.screens

internal object CommentItemsEmptyContentType : (Any?) -> Nothing?{
    override fun invoke(ignored: Any?): Nothing? = null
}
