package com.rennovo.client

/**
 * Stateless callable that hands account deletion to the view model.
 */
private class AccountDeleter(
    private val model: NoidViewModel,
) : () -> Unit {
    override fun invoke() = model.deleteAccount()
}
