package net.sylerio.toread

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
private fun ColumnScope.ReadAloudEngineMenu(
    state: ReadAloudSettingsState,
    expanded: MutableState<Boolean>,
    onEngineSelected: (String?) -> Unit,
) {
    // Null stands for the platform default rather than a listed engine id. Every item closes the
    // menu before reporting the choice.
    DropdownMenuItem(
        text = { Text("Platform default") },
        onClick = {
            expanded.value = false
            onEngineSelected(null)
        },
    )
    // Engines are listed in the order state.engines holds them, after the default entry.
    state.engines.forEach { option: ReadAloudEngineOption ->
        DropdownMenuItem(
            text = { Text(option.label) },
            onClick = {
                expanded.value = false
                onEngineSelected(option.id)
            },
        )
    }
}

@Composable
private fun ColumnScope.ReadAloudVoiceMenu(
    state: ReadAloudSettingsState,
    expanded: MutableState<Boolean>,
    onVoiceSelected: (String?) -> Unit,
) {
    // Null selects automatic matching instead of a specific listed voice id.
    DropdownMenuItem(
        text = { Text("Auto (match first page)") },
        onClick = {
            expanded.value = false
            onVoiceSelected(null)
        },
    )
    state.voices.forEach { option: ReadAloudVoiceOption ->
        DropdownMenuItem(
            text = { Text("${option.label} (${option.localeTag})") },
            onClick = {
                expanded.value = false
                onVoiceSelected(option.id)
            },
        )
    }
}

internal fun MutableState<LibraryItem?>.setBookItem(item: LibraryItem) {
    value = item
}

internal val State<ReadAloudState>.readAloudState: ReadAloudState
    get() = value

internal val State<ReadAloudSettingsState>.readAloudSettingsState: ReadAloudSettingsState
    get() = value
