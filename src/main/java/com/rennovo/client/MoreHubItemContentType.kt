package com.rennovo.client

/** Maps a list index to the content type of the item at that position. */
class MoreHubItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the result only groups items
     * for composition reuse.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
