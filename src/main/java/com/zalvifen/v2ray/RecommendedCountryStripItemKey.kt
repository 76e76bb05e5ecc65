/*
 * Adapts a per-item key lambda into a key lookup by list index.
 */
package com.zalvifen.v2ray

internal class RecommendedCountryStripItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
