/*
 * Forwards the paperwhite theme switch value to the view model unchanged.
 */
package com.rennovo.client

internal class PaperwhiteThemeSetter(
    private val model: NoidViewModel,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = model.setPaperwhiteTheme(enabled)
}
