/*
 * Draws one track as a single row of four one-line text cells (song, artist, genre and star
 * rating) that share the row's width by weight. The selected flag only changes the song's font
 * weight.
 */
package com.rennovo.client

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TrackRowContent(
  private val track: MusicTrack,
  private val selected: Boolean,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    Row(
      modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weights 1.55, 1.1, 0.8 and 0.58 sum to 4.03, so the song cell gets about 38% of the
      // width left after padding.
      Text(
        text = track.song,
        modifier = Modifier.weight(1.55f),
        fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Medium,
        fontSize = 11.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      // Artist and genre use the theme's muted onSurfaceVariant colour and a 10 sp font, and long
      // values end in an ellipsis.
      Text(
        text = track.artist,
        modifier = Modifier.weight(1.1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      Text(
        text = track.genre,
        modifier = Modifier.weight(0.8f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 10.sp,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
      )
      // This cell sets no overflow, so an over-long value is clipped rather than ellipsised.
      Text(
        text = "★ ${track.rating}",
        modifier = Modifier.weight(0.58f),
        color = Color(0xFFFFB300),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
      )
    }
  }
}
