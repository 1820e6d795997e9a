/*
 * Returns the given height unchanged, for callers that expect an (Int) -> Int mapping.
 */
package com.garvivo.app

private object IdentityInt : (Int) -> Int {
    override fun invoke(height: Int): Int = height
}
