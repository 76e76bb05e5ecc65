package com.zalvifen.v2ray

/**
 * Every item gets a null key, which leaves the lazy list to key items by position.
 */
private object RecommendedCountryStripDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
