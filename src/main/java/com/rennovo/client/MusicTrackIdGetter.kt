/*
 * Refers to the id property of MusicTrack, used here as the function that picks a row's key.
 */
package com.rennovo.client

internal val musicTrackIdGetter = MusicTrack::id
