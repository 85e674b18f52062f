/*
 * Holds one document's Uri and name, with size and modification time possibly null.
 */
package net.sylerio.toread

import android.net.Uri

internal data class AndroidLibraryDocument(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long?,
    val lastModifiedMillis: Long?,
)
