/*
 * Fills a lazy list with one clickable row per track, showing song, artist, genre and a star
 * rating in weighted columns. Each row's key comes from the track id through KeyAtIndex and
 * musicTrackIdGetter. Clicking a row writes the track into the shared selected-track state and
 * raises the shared playback counter. The row whose id matches the selection gets the
 * primary-container color and an extra-bold title.
 */
package com.rennovo.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class MusicTrackListContent(
    private val visibleTracks: List<MusicTrack>,
    private val playbackNonce: MutableIntState,
    private val selectedTrack: MutableState<MusicTrack?>,
) : (LazyListScope) -> Unit {
    /**
     * The count, the key lookup and the content-type lookup all read the same visibleTracks list,
     * so index i names the same track in each of them.
     */
    override fun invoke(scope: LazyListScope) {
        scope.items(
            count = visibleTracks.size,
            key = KeyAtIndex(musicTrackIdGetter, visibleTracks),
            contentType = ContentTypeAtIndex(NullContentType, visibleTracks),
        ) { index ->
            val track = visibleTracks[index]
            // The row matches the selection by id, not by the object itself. A different instance
            // with the same id is still highlighted, and when nothing is selected no row is.
            val selected = selectedTrack.value?.id == track.id
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Selecting a track also bumps the playback nonce.
                        selectedTrack.value = track
                        // Clicking the track that is already selected still changes the counter,
                        // so code watching the counter sees every click.
                        playbackNonce.intValue += 1
                    },
                color = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
            ) {
                // The weights add up to 4.03 and split the width left after padding: the song
                // column gets 1.55/4.03, about 38%, and the rating column gets 0.58/4.03, about
                // 14%.
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One line with an ellipsis keeps a long title from making the row taller.
                    Text(
                        text = track.song,
                        modifier = Modifier.weight(1.55f),
                        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = track.artist,
                        modifier = Modifier.weight(1.1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = track.genre,
                        modifier = Modifier.weight(0.8f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // No overflow is set here, so under maxLines = 1 any text that spills past
                    // this narrow column is clipped and gets no ellipsis.
                    Text(
                        text = "★ ${track.rating}",
                        modifier = Modifier.weight(0.58f),
                        color = Color(0xFFFFB300),
                        fontSize = 10.sp,
                        maxLines = 1,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
