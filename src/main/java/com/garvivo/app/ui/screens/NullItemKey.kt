/*
 * A key function that returns null for every item it is given.
 */
package com.garvivo.app.ui.screens

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }

}
