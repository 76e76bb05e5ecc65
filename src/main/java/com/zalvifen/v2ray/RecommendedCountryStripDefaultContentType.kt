package com.zalvifen.v2ray

/**
 * Every item gets a null content type, so the lazy list treats all items as one type.
 */
internal object RecommendedCountryStripDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
