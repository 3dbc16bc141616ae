/*
 * Captures a key press with its enabled flag, target and change callback, then delegates to
 * enterKey.
 */
package com.rennovo.client

internal class EnterKeyAction(
    private val key: String,
    private val enabled: Boolean,
    private val onTargetChanged: (String) -> Unit,
    private val target: String,
) : () -> Unit {
    override fun invoke() = enterKey(enabled, onTargetChanged, target, key)
}
