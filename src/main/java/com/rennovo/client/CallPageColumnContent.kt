/*
 * Renders the body of the call card from one NoidUiState snapshot. The heading, hint text and
 * action row all switch on state.callState. The recipient field cannot be edited directly.
 * Focusing it while idle, or tapping its keyboard icon, scrolls the caller's LazyListState to
 * keyboardItemIndex, using the supplied coroutine scope. Edits and call actions go back out only
 * through the callback parameters, so the caller owns the target text and call state and this
 * composable just reads them. While idle the row offers Clear and Call; in any other state it
 * offers the voice control and a hang-up button.
 */
package com.rennovo.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the card on the call page. */
@Composable
internal fun ColumnScope.CallPageColumnContent(
    state: NoidUiState,
    displayedTarget: String,
    onTargetChanged: (String) -> Unit,
    targetInputEnabled: Boolean,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
    keyboardItemIndex: Int,
    onStartCall: () -> Unit,
    focusManager: FocusManager,
    onVoiceChanged: (Boolean) -> Unit,
    onHangUp: () -> Unit
) {
    // Inner column with fixed 18dp padding, stacking the texts, field and action row top-aligned
    // from the start edge.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading inserts state.currentPeer as given while ringing or connected, so a peer
        // "bob" yields "Calling bob".
        Text(
            text = when (state.callState) {
                CallState.IDLE -> "Start a private call"
                CallState.RINGING -> "Calling ${state.currentPeer}"
                CallState.CONNECTED -> "Connected to ${state.currentPeer}"
            },
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = when (state.callState) {
                CallState.IDLE -> "Enter the permanent ID shared by the person you want to reach."
                CallState.RINGING -> "Waiting for the other person to answer…"
                // When connected, the hint depends on voiceEnabled, so toggling voice through
                // onVoiceChanged changes this line on the next state update.
                CallState.CONNECTED -> if (state.voiceEnabled) "Voice is on. Headphones are recommended." else "Text is connected. Turn on voice when ready."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // Larger gap separating the explanatory texts from the recipient field.
        Spacer(Modifier.height(18.dp))
        // Read-only: the ID is typed through the in-app keyboard further down the list
        OutlinedTextField(
            value = displayedTarget,
            onValueChange = onTargetChanged,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { focusState ->
                    if (state.callState == CallState.IDLE && focusState.isFocused) {
                        // animateScrollToItem is a suspend function, so it must run in a coroutine
                        // rather than directly in the focus callback. The scroll happens only when
                        // the field gains focus while idle; losing focus, or gaining it in any
                        // other call state, does nothing.
                        coroutineScope.launch {
                            listState.animateScrollToItem(keyboardItemIndex)
                        }
                    }
                },
            enabled = targetInputEnabled,
            readOnly = true,
            singleLine = true,
            label = { Text("Recipient ID") },
            placeholder = { Text("example@id.example") },
            trailingIcon = {
                IconButton(
                    onClick = {
                        coroutineScope.launch {
                            // Gives the same scroll to the keyboard item as focusing the field,
                            // but from the icon; the icon is disabled outside IDLE, so it cannot
                            // scroll during a call.
                            listState.animateScrollToItem(keyboardItemIndex)
                        }
                    },
                    enabled = state.callState == CallState.IDLE
                ) {
                    Icon(Icons.Filled.Keyboard, contentDescription = "Show keyboard")
                }
            },
            supportingText = { Text("Type a full NoID address or the name before @id.example.") }
        )

        // Spacing above whichever action row the call state selects below.
        Spacer(Modifier.height(14.dp))
        // Only the idle state gets Clear and Call; ringing and connected share the other row.
        if (state.callState == CallState.IDLE) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Clear sends an empty string through onTargetChanged and drops focus. It is
                // enabled from state.targetId, not from displayedTarget, so it turns on only once
                // the state holds a non-blank ID.
                OutlinedButton(
                    onClick = {
                        onTargetChanged("")
                        focusManager.clearFocus()
                    },
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = state.targetId.isNotBlank()
                ) {
                    Text("Clear")
                }
                // Call is enabled only when connectionState is ONLINE and pendingCaller is blank.
                // For example, ONLINE with pendingCaller "alice" leaves it disabled.
                Button(
                    onClick = onStartCall,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    enabled = state.connectionState == ConnectionState.ONLINE && state.pendingCaller.isBlank(),
                ) {
                    Icon(Icons.Filled.Call, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(8.dp))
                    Text("Call")
                }
            }
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The second argument is true only when CONNECTED, so during RINGING the control
                // receives false. weight(1f) on both row children splits the width evenly with the
                // hang-up button.
                VoiceControl(
                    state.voiceEnabled,
                    state.callState == CallState.CONNECTED,
                    onVoiceChanged,
                    Modifier.weight(1f)
                )
                // The hang-up button uses the theme's error color as its container, with a fixed
                // dark content color for the icon and text.
                Button(
                    onClick = onHangUp,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = Color(0xFF380008)
                    )
                ) {
                    Icon(Icons.Filled.CallEnd, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.size(8.dp))
                    // The label follows the call state: "Calling" while ringing, "In progress"
                    // once connected.
                    Text(
                        when (state.callState) {
                            CallState.RINGING -> "Calling"
                            CallState.CONNECTED -> "In progress"
                            CallState.IDLE -> "Hang up"
                        }
                    )
                }
            }
        }
    }
}
