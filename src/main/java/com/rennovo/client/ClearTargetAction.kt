/*
 * Clears the target by passing an empty string to its change callback.
 */
package com.rennovo.client

internal class ClearTargetAction(
    private val onTargetChanged: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onTargetChanged("")
    }
}
