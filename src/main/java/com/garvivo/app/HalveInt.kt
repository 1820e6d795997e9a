/*
 * Maps a height to half its value by integer division, so 7 gives 3.
 */
package com.garvivo.app

private object HalveInt : (Int) -> Int {
    override fun invoke(height: Int): Int = height / 2
}
