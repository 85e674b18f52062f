/*
 * Renders the folder-scan screen in Compose: an editable path field, a start button, a folder
 * picker and status lines for progress, message and log location. Whether a scan is running is
 * taken only from whether the progress argument is non-null, so the caller owns the scan and feeds
 * snapshots back in. Starting hands the typed path to onStartScan, and leaving hands a Library
 * state to onStateChange. toScanMessage turns one progress snapshot into the line of status text
 * shown while a scan runs.
 */
package net.sylerio.toread

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Folder-scanning screen showing scan progress.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(
    scan: AppState.Scan,
    progress: LibraryScanProgress?,
    onStateChange: (AppState) -> Unit,
    onStartScan: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on scan.scanPath, so local edits survive recomposition but are reset whenever the
    // incoming state carries a different path.
    var scanPath by remember(scan.scanPath) { mutableStateOf(scan.scanPath) }
    // Keyed on scan.message in the same way: a new message from the caller replaces whatever this
    // screen set locally, such as the scanning text.
    var message by remember(scan.message) { mutableStateOf(scan.message) }
    // Null progress means idle; while it is non-null both buttons are disabled and the spinner is
    // shown.
    val scanning = progress != null

    // The back action builds the Library state from the local scanPath and message rather than
    // from scan. A path typed or picked here is therefore carried back, not the one the screen
    // opened with.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(strings.scanLibrary) },
                navigationIcon = {
                    IconButton(onClick = {
                        onStateChange(AppState.Library(scan.items, scanPath, message))
                    }) {
                        Text("<", style = MaterialTheme.typography.headlineSmall)
                    }
                },
                colors = themedTopAppBarColors(),
            )
        },
    ) { padding ->
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(readerBackground()),
        ) {
            // Wide layouts get more breathing room: a 900dp-wide box gets 24dp of padding, a
            // 600dp-wide one gets 14dp.
            val contentPadding = if (maxWidth >= 800.dp) 24.dp else 14.dp
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = quietCardColors(),
                    shape = RoundedCornerShape(8.dp),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        OutlinedTextField(
                            value = scanPath,
                            onValueChange = { scanPath = it },
                            label = { Text(strings.selectedFolder) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The scanning message is set locally before onStartScan runs, so it
                            // shows at once even before the caller sends progress.
                            Button(
                                onClick = {
                                    message = strings.scanning
                                    onStartScan(scanPath)
                                },
                                enabled = !scanning && scanPath.isNotBlank(),
                            ) {
                                Text(strings.addToLibrary)
                            }
                            // The picker is suspending, so it is launched in the composition-bound
                            // scope; leaving the screen cancels a pending pick.
                            FilledTonalButton(
                                onClick = {
                                    scope.launch {
                                        // A null result, for example from a cancelled picker,
                                        // leaves the current path untouched.
                                        chooseLibraryScanDirectory()?.let { selected ->
                                            scanPath = selected
                                        }
                                    }
                                },
                                enabled = !scanning,
                            ) {
                                Text(strings.chooseFolder)
                            }
                            if (scanning) {
                                CircularProgressIndicator(
                                    modifier = Modifier.width(24.dp).height(24.dp),
                                    strokeWidth = 2.dp,
                                )
                            }
                        }
                        // Shown only while progress is non-null; the message line below is
                        // separate and can remain after the scan ends.
                        progress?.let { progress ->
                            Text(
                                text = progress.toScanMessage(),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        message?.let {
                            Text(
                                text = it,
                                color = MaterialTheme.colorScheme.secondary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The log location line appears only when libraryLogPath returns a
                        // non-null path.
                        libraryLogPath()?.let { path ->
                            Text(
                                text = "${strings.logPrefix}: $path",
                                color = MaterialTheme.colorScheme.outline,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Passes the current file and the scanned, imported, skipped and failed counts to
 * strings.checkingFile in a fixed order, which has to match that function's parameter order or the
 * counts will be shown under the wrong labels.
 */
internal fun LibraryScanProgress.toScanMessage(): String {
    return strings.checkingFile(
        currentFile,
        scannedFiles,
        importedFiles,
        skippedFiles,
        failedFiles,
    )
}
