/*
 * Singleton predicate that is false for empty or whitespace-only strings.
 */
package com.rennovo.client

internal object NonBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
