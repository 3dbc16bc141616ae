/*
 * Exposes account deletion on the view model as a no-argument callback.
 */
package com.rennovo.client

internal class AccountDeleter(
    private val model: NoidViewModel,
) : () -> Unit {
    override fun invoke() = model.deleteAccount()
}
