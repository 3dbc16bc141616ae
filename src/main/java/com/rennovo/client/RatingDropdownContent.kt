/*
 * Renders the rating filter's menu items inside a dropdown's column scope. Each item's click goes
 * to a handler object that is given the shared selectedRating state and the menu's expanded flag.
 */
package com.rennovo.client

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Rating filter menu: a clear entry followed by one entry per rating, highest first.
internal class RatingDropdownContent(
  private val selectedRating: MutableIntState,
  private val ratingMenuExpanded: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The clear handler is remembered against the selectedRating state object, so recomposition
    // reuses it instead of creating a new one.
    DropdownMenuItem(
      text = { Text("All ratings") },
      onClick = remember(selectedRating) { RatingClearClick(selectedRating, ratingMenuExpanded) },
    )
    (5 downTo 1).forEach { rating ->
      DropdownMenuItem(
        text = { ratingLabel(rating) },
        onClick = remember(selectedRating, rating) {
          // Keying on rating as well gives each of the five items its own cached handler.
          RatingSelectClick(rating, selectedRating, ratingMenuExpanded)
        },
      )
    }
  }
}
