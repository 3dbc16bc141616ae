/*
 * Click handler that increments the shared refreshKey counter by one on each call.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableIntState

internal class RefreshClick(
  private val refreshKey: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    refreshKey.intValue++
  }
}
