/*
 * An immutable track record with value equality from the data class.
 */
package com.rennovo.client

internal data class MusicTrack(
    val id: String,
    val song: String,
    val artist: String,
    val genre: String,
    val rating: Int,
    val youtubeId: String
)
