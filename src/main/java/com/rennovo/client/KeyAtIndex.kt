/*
 * Turns a key function on one item into a key lookup by list index.
 */
package com.rennovo.client

internal class KeyAtIndex<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
