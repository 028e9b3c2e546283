/*
 * Receives a removal result flag and discards it, doing nothing.
 */
package com.pelvirix.pelvirix.components.asset

object AssetActivityBackClosure1x1: (Boolean) -> Unit {
    override operator fun invoke(removed: Boolean) {}
}
