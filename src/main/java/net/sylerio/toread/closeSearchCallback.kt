/*
 * Builds a no-argument lambda that captures the focus manager and four search states and forwards
 * them to closeSearch on each call; creating it performs no work.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

fun closeSearchCallback(
    focusManager: FocusManager,
    searchText: MutableState<String>,
    searchResults: MutableState<List<LibraryItem>>,
    searching: MutableState<Boolean>,
    searchFocused: MutableState<Boolean>,
): () -> Unit =
    {
        closeSearch(
            focusManager = focusManager,
            searchText = searchText,
            searchResults = searchResults,
            searching = searching,
            searchFocused = searchFocused,
        )
    }
