/*
 * A content-type function that returns null for any item and ignores its argument.
 */
package com.garvivo.app.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
