/*
 * Click handler that selects its track and then increments playbackNonce, so a state value still
 * changes even when the same track is clicked again.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TrackPlayClick(
  private val track: MusicTrack,
  private val selectedTrack: MutableState<MusicTrack?>,
  private val playbackNonce: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    selectedTrack.value = track
    playbackNonce.intValue++
  }
}
