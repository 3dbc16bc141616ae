package com.rennovo.client

/** Maps a list index to the key of the item at that position. */
class MoreHubItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; the key function decides
     * uniqueness, and duplicate keys are not caught here.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
