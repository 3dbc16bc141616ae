/*
 * Wraps the view model's call acceptance as a no-argument callback.
 */
package com.rennovo.client

internal class AcceptCallAction(
    private val viewModel: NoidViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.acceptCall()
}
