package com.rennovo.client

// Property reference to MusicTrack::id, used as the lazy list item key.
internal object MusicTrackIdSelector : (MusicTrack) -> String {
  /**
   * Ids must be unique, because a lazy list throws on duplicate keys.
   */
  override fun invoke(track: MusicTrack): String = track.id
}
