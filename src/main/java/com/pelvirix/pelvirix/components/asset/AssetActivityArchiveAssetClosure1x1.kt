/*
 * Accepts an archive result flag and ignores it without acting.
 */
package com.pelvirix.pelvirix.components.asset

object AssetActivityArchiveAssetClosure1x1: (Boolean) -> Unit {
    override operator fun invoke(archived: Boolean) {}
}
