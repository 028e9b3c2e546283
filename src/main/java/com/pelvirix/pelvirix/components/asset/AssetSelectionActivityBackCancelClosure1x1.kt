package com.pelvirix.pelvirix.components.asset

/**
 * Stateless singleton, so one shared instance serves every caller.
 */
object AssetSelectionActivityBackCancelClosure1x1 : (Boolean) -> Unit {
    // Nothing to do with the result
    override fun invoke(value: Boolean) {}
}
