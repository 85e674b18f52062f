/*
 * Acts as a key-event callback that returns true when it consumes the event. On key-down, Escape
 * with non-blank text goes to clearSearch, Escape on a focused field goes to closeSearch, and
 * Enter on a focused, blank field also goes to closeSearch. All other keys pass through.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SearchKeyHandler(
    private val searchText: MutableState<String>,
    private val searchResults: MutableState<List<LibraryItem>>,
    private val searching: MutableState<Boolean>,
    private val searchFocused: MutableState<Boolean>,
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and other event types return false, so they reach other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            // This branch is checked before the focus branch, so Escape with non-blank text goes
            // to clearSearch, never closeSearch, even when the field is focused.
            event.key == Key.Escape && searchText.value.isNotBlank() -> {
                clearSearch(searchText, searchResults, searching)
                true
            }
            event.key == Key.Escape && searchFocused.value -> {
                closeSearch(
                    focusManager = focusManager,
                    searchText = searchText,
                    searchResults = searchResults,
                    searching = searching,
                    searchFocused = searchFocused,
                )
                true
            }
            // Enter with non-blank text falls to else and returns false, leaving the event
            // unconsumed.
            isEnterKey(event.key) &&
                searchFocused.value &&
                searchText.value.isBlank() -> {
                closeSearch(
                    focusManager = focusManager,
                    searchText = searchText,
                    searchResults = searchResults,
                    searching = searching,
                    searchFocused = searchFocused,
                )
                true
            }
            else -> false
        }
    }
}
