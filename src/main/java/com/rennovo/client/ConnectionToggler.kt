/*
 * Forwards a connection toggle to the view model as a no-argument callback.
 */
package com.rennovo.client

internal class ConnectionToggler(
    private val model: NoidViewModel,
) : () -> Unit {
    override fun invoke() = model.toggleConnection()
}
