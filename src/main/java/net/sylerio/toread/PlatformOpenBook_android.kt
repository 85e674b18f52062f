package net.sylerio.toread

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The book another app handed over last, until startup takes it.
 */
@Volatile
private var pendingOpenBookUri: Uri? = null

/**
 * Keeps the URI of a VIEW intent; other intents (the launcher's) leave it as it is.
 */
fun rememberPlatformOpenBookIntent(intent: Intent) {
    if (intent.action != Intent.ACTION_VIEW) return
    pendingOpenBookUri = intent.data ?: return
}

/**
 * Takes the remembered book once and reads it whole. The id is the URI; the name comes from the
 * provider where it has one, else from the URI's last segment. A book that cannot be read gives
 * null, as if none had been handed over.
 */
suspend fun loadPlatformOpenBookRequest(): PlatformOpenBookRequest? {
    val uri = pendingOpenBookUri ?: return null
    pendingOpenBookUri = null
    return withContext(Dispatchers.IO) {
        runCatching {
            val bytes = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                File(requireNotNull(uri.path)).readBytes()
            } else {
                requireAppContext().contentResolver.openInputStream(uri)?.use { it.readBytes() }
            }
            bytes?.let { PlatformOpenBookRequest(uri.toString(), uri.displayName(), it) }
        }.getOrNull()
    }
}

private fun Uri.displayName(): String {
    val providerName = if (scheme == ContentResolver.SCHEME_CONTENT) {
        runCatching {
            requireAppContext().contentResolver
                .query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()
    } else {
        null
    }
    return providerName?.takeIf { it.isNotBlank() } ?: lastPathSegment ?: toString()
}
