package com.rennovo.client

/**
 * Gives every item the same content type, null, so all rows share one type.
 */
internal object NullContentType : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
