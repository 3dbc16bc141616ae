package com.rennovo.client

/** Default content type for More hub list items: none. */
object MoreHubItemsDefaultContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every item puts all items in one shared content type, so any composition
     * can be reused for any row.
     */
    override fun invoke(value: Any?): Nothing? = null
}
