package com.rennovo.client

class LazyItemKeyAt<T>(
  private val key: (T) -> Any,
  private val items: List<T>,
) : (Int) -> Any {
  /**
   * The index must be inside items, or the lookup throws IndexOutOfBoundsException.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
