package net.sylerio.toread

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the read-aloud settings: engine and voice pickers, loading indicator and error message.
@Composable
private fun ReadAloudSettingsContent(
    state: ReadAloudSettingsState,
    showEngineMenu: MutableState<Boolean>,
    engineLabel: String,
    onEngineSelected: (String?) -> Unit,
    showVoiceMenu: MutableState<Boolean>,
    voiceLabel: String,
    onVoiceSelected: (String) -> Unit,
) {
    Column(
    ) {
        Text(
            text = strings.ttsEngine,
            style = MaterialTheme.typography.labelMedium,
        )
        // The Box anchors the dropdown at the button's top-start corner so the menu opens over the
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { showEngineMenu.value = true }) {
                Text(engineLabel)
            }
            DropdownMenu(
                expanded = showEngineMenu.value,
                onDismissRequest = { showEngineMenu.value = false },
            ) {
                // The system-default entry always comes first, so the engine menu has an option
                // even when no engines are listed. It reports null rather than a package name.
                DropdownMenuItem(
                    text = { Text(strings.systemDefault) },
                    onClick = {
                        onEngineSelected(null)
                        showEngineMenu.value = false
                    },
                )
                state.engines.forEach { engine ->
                    DropdownMenuItem(
                        text = { Text(engine.label) },
                        onClick = {
                            onEngineSelected(engine.id)
                            showEngineMenu.value = false
                        },
                    )
                }
            }
        }
        Text(
            text = strings.offlineVoice,
            style = MaterialTheme.typography.labelMedium,
        )
        Box(contentAlignment = Alignment.TopStart) {
            // The voice menu can only be opened when loading has finished and at least one voice
            // exists.
            TextButton(
                onClick = { showVoiceMenu.value = true },
                enabled = !state.loading && state.voices.isNotEmpty(),
            ) {
                Text(voiceLabel)
            }
            DropdownMenu(
                expanded = showVoiceMenu.value,
                onDismissRequest = { showVoiceMenu.value = false },
            ) {
                // The voice callback takes a non-null name, so the default entry sends an empty
                // string, unlike the engine menu's null.
                DropdownMenuItem(
                    text = { Text(strings.autoRussian) },
                    onClick = {
                        onVoiceSelected("")
                        showVoiceMenu.value = false
                    },
                )
                state.voices.forEach { voice ->
                    DropdownMenuItem(
                        text = { Text("${voice.label} (${voice.localeTag})") },
                        onClick = {
                            onVoiceSelected(voice.id)
                            showVoiceMenu.value = false
                        },
                    )
                }
            }
        }
        if (state.loading) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator()
                Text(
                    text = strings.loadingVoices,
                    modifier = Modifier.padding(start = 12.dp),
                )
            }
        }
        // A null message shows nothing. Otherwise it is drawn in the theme's error colour.
        state.message?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
