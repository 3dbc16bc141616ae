/*
 * Renders one entry of the More hub list as a tappable card. The destination is looked up by list
 * index, and its open action is built once and remembered. The row lays out three parts from left
 * to right: a circular icon badge, a column with the label and description, and a trailing
 * chevron.
 */
package com.rennovo.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Clickable card for one destination in the More hub list. */
internal class MoreHubItemContent(
    private val items: List<MoreDestination>,
    private val onOpen: (MoreDestination) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within the bounds of items, or the lookup throws
        // IndexOutOfBoundsException.
        val destination = items[index]
        // The action is keyed on both onOpen and destination. It is rebuilt only when one of them
        // changes, so recompositions pass clickable the same handler instance.
        val openDestination = remember(onOpen, destination) {
            moreHubOpenAction(onOpen, destination)
        }
        // The clickable modifier sits on the full-width card, so the whole card is the tap target,
        // not just the text or chevron.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openDestination),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface,
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon gets a fixed 42dp circle on the primaryContainer color.
                Surface(
                    modifier = Modifier.size(42.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) {
                    moreHubIcon(destination)
                }
                Spacer(modifier = Modifier.width(14.dp))
                // weight(1f) gives the text column whatever width is left after the icon, the two
                // spacers and the chevron. Long labels or descriptions then wrap instead of
                // pushing the chevron off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(destination.label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        text = destination.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The chevron uses a fixed 28sp size in the primary color as the trailing
                // indicator.
                Text(
                    text = "›",
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 28.sp,
                )
            }
        }
    }
}
