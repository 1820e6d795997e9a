/*
 * Content-type function that returns null for every grid item, whatever it is.
 */
package com.garvivo.app.ui.screens

object NullGridContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
