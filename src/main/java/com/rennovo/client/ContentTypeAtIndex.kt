/*
 * Adapts a function on one item into a lookup by list index.
 */
package com.rennovo.client

internal class ContentTypeAtIndex<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
