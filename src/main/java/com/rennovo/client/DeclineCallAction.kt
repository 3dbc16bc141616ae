/*
 * Wraps declining a call on the view model as a no-argument callback.
 */
package com.rennovo.client

internal class DeclineCallAction(
    private val viewModel: NoidViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.declineCall()
}
