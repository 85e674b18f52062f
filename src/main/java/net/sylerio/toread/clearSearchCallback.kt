/*
 * Wraps clearSearch in a no-argument lambda capturing the three search states; nothing runs until
 * the lambda is invoked.
 */
package net.sylerio.toread

import androidx.compose.runtime.MutableState

fun clearSearchCallback(
    searchText: MutableState<String>,
    searchResults: MutableState<List<LibraryItem>>,
    searching: MutableState<Boolean>,
): () -> Unit =
    {
        clearSearch(
            searchText = searchText,
            searchResults = searchResults,
            searching = searching,
        )
    }
