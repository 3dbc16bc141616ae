/*
 * Click handler bound to one column name, which it passes to changeSort along with the shared sort
 * column and direction states.
 */
package com.rennovo.client

import androidx.compose.runtime.MutableState

internal class SortColumnClick(
  private val column: String,
  private val sortColumn: MutableState<String>,
  private val sortAscending: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    changeSort(sortColumn, sortAscending, column)
  }
}
