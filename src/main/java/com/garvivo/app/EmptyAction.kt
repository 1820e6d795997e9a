/*
 * A shared no-op callback: invoking it takes nothing and changes nothing.
 */
package com.garvivo.app

private object EmptyAction : () -> Unit {
    override fun invoke() {}
}
