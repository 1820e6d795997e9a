/*
 * Runs the manager's inspection of one location, giving a device or null.
 */
package com.garvivo.app.cast

internal class InspectTvLocationTask(
    private val manager: SmartTvCastManager,
    private val loc: String,
) {
    fun run(): SmartTvDevice? = manager.inspectTvLocation(loc)
}
