/*
 * Forwards each edited relay host string to the view model.
 */
package com.rennovo.client

internal class RelayHostUpdater(
    private val model: NoidViewModel,
) : (String) -> Unit {
    override fun invoke(value: String) = model.updateRelayHost(value)
}
