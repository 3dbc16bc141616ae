package com.rennovo.client

// Default content type for lazy list items: none.
object NullContentType : (Any?) -> Nothing? {
  /**
   * A null content type puts every item in one shared type for reuse.
   */
  override fun invoke(item: Any?): Nothing? = null
}
