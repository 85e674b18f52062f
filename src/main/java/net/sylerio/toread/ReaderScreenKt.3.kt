package net.sylerio.toread

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ReadAloudPanel(
    playing: Boolean,
    onPlayStop: () -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onSettings: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
        shadowElevation = 4.dp
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.SkipPrevious, contentDescription = strings.previousSentence)
            }
            // The panel keeps no state: icon and description come from `playing`, and the caller
            // must flip it after `onPlayStop`.
            IconButton(onClick = onPlayStop) {
                Icon(
                    if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                    contentDescription = if (playing) strings.stopReading else strings.startReading,
                )
            }
            IconButton(onClick = onForward) {
                Icon(Icons.Filled.SkipNext, contentDescription = strings.nextSentence)
            }
            IconButton(onClick = onSettings) {
                Icon(Icons.Filled.Settings, contentDescription = strings.readAloudSettings)
            }
        }
    }
}

@Composable
internal fun ReadAloudSettingsDialog(
    state: ReadAloudSettingsState,
    onDismiss: () -> Unit,
    onEngineSelected: (String) -> Unit,
    onVoiceSelected: (String) -> Unit,
) {
    // Each menu's open flag lives only while the dialog is composed, so both menus start closed
    // each time it is shown.
    var engineMenuOpen by remember { mutableStateOf(false) }
    var voiceMenuOpen by remember { mutableStateOf(false) }
    // An engine id that is null or absent from the list falls back to the system-default label
    // rather than showing a blank.
    val engineLabel = state.engines.firstOrNull { it.id == state.selectedEngineId }?.label ?: strings.systemDefault
    // A voice shows as "label (localeTag)", the same format as its menu item, so the button
    // matches the checked entry; with no match it falls back to the auto-Russian label.
    val voiceLabel = state.voices.firstOrNull { it.id == state.selectedVoiceId }
        ?.let { "${it.label} (${it.localeTag})" }
        ?: strings.autoRussian

    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Confirm and dismiss both just close the dialog: every choice was already
                // reported through the callbacks, so there is nothing to cancel or apply.
                Text(strings.done)
            }
        },
        title = { Text(strings.readAloudSettings) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // The Box anchors the dropdown to its button so the menu opens at that button.
                Box {
                    TextButton(
                        onClick = { engineMenuOpen = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            "${strings.ttsEngine}: $engineLabel",
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    DropdownMenu(
                        expanded = engineMenuOpen,
                        onDismissRequest = { engineMenuOpen = false }
                    ) {
                        // The label and checkmark follow the state passed in, so a choice only
                        // shows after the caller supplies a state with the new id.
                        state.engines.forEach { engine ->
                            DropdownMenuItem(
                                text = { Text(engine.label) },
                                onClick = {
                                    engineMenuOpen = false
                                    onEngineSelected(engine.id)
                                },
                                trailingIcon = {
                                    if (engine.id == state.selectedEngineId) {
                                        // At most one item is ticked, and none when the selected
                                        // id matches no entry.
                                        Text("✓")
                                    }
                                }
                            )
                        }
                    }
                }
                Box {
                    TextButton(
                        onClick = { voiceMenuOpen = true },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(
                            "${strings.offlineVoice}: $voiceLabel",
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                    DropdownMenu(
                        expanded = voiceMenuOpen,
                        onDismissRequest = { voiceMenuOpen = false }
                    ) {
                        // An empty voice list still opens the menu, with no items.
                        state.voices.forEach { voice ->
                            DropdownMenuItem(
                                text = { Text("${voice.label} (${voice.localeTag})") },
                                onClick = {
                                    voiceMenuOpen = false
                                    onVoiceSelected(voice.id)
                                },
                                trailingIcon = {
                                    if (voice.id == state.selectedVoiceId) {
                                        Text("✓")
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    )
}
