/*
 * Forwards the relay port text, still a string, to the view model.
 */
package com.rennovo.client

internal class RelayPortUpdater(
    private val model: NoidViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateRelayPort(value)
}
