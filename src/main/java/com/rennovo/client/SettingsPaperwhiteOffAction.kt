/*
 * Turns the paperwhite setting off by passing false to the change callback.
 */
package com.rennovo.client

internal class SettingsPaperwhiteOffAction(
private val onPaperwhiteChanged: (Boolean) -> Unit,
) : () -> Unit {
override fun invoke() = onPaperwhiteChanged(false)
}
