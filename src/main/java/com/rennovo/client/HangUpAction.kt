package com.rennovo.client

/**
 * Callable for ending the current call through the view model.
 */
private class HangUpAction(
    private val viewModel: NoidViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.hangUp()
}
