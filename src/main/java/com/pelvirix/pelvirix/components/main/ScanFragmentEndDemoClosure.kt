/*
 * Completion callback that takes a success flag and discards it.
 */
package com.pelvirix.pelvirix.components.main

object ScanFragmentEndDemoClosure : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // Result is ignored
    }
}
