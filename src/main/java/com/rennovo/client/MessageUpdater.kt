/*
 * Passes each edited message text to the view model as it arrives.
 */
package com.rennovo.client

internal class MessageUpdater(
    private val model: NoidViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateMessage(value)
}
