/*
 * Turns the paperwhite setting on by passing true to the change callback.
 */
package com.rennovo.client

internal class SettingsPaperwhiteOnAction(
private val onPaperwhiteChanged: (Boolean) -> Unit,
) : () -> Unit {
override fun invoke() = onPaperwhiteChanged(true)
}
