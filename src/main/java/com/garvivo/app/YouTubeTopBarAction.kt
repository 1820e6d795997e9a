/*
 * A no-argument action whose invocation has no effect.
 */
package com.garvivo.app

object YouTubeTopBarAction : () -> Unit {
    override fun invoke() {
    }
}
