/*
 * Forwards each edited target string to the view model's target update.
 */
package com.rennovo.client

internal class TargetUpdater(
    private val model: NoidViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateTarget(value)
}
