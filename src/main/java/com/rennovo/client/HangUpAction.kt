/*
 * Wraps hanging up the call on the view model as a callback.
 */
package com.rennovo.client

internal class HangUpAction(
    private val viewModel: NoidViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.hangUp()
}
