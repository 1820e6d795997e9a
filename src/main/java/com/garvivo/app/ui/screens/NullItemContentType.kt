/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.garvivo.app.ui.screens

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
