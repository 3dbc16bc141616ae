package com.rennovo.client

/**
 * Callable for accepting an incoming call through the view model.
 */
private class AcceptCallAction(
    private val viewModel: NoidViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.acceptCall()
}
