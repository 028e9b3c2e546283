package com.pelvirix.pelvirix.components.main

object ScanFragmentEndDemoClosure : (Boolean) -> Unit {
    override fun invoke(boolean: Boolean) {
        // Result is ignored
    }
}
