/*
 * Hosts the Compose app and turns the suspend methods of the directory-chooser interface into
 * system screens through activity-result launchers. Each request creates a CompletableDeferred and
 * stores it in a pending field on the UI thread, then launches a picker, dialog or settings
 * screen. The launcher callback completes the deferred and clears the field, which resumes the
 * awaiting coroutine. A new request made while a matching one is pending completes at once with
 * null or false. onDestroy completes whatever is still pending, so no caller waits forever.
 */
package net.sylerio.toread

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity(), AndroidLibraryDirectoryChooser {
    /**
     * Non-null only while the system folder picker is open. It is completed with the tree URI
     * string, or with null on cancel.
     */
    private var pendingDirectoryChoice: CompletableDeferred<String?>? = null
    /**
     * Shared by ensureExternalFileAccess and the Downloads choice. The settings launcher and the
     * permission launcher both complete it.
     */
    private var pendingExternalFileAccess: CompletableDeferred<Boolean>? = null
    private lateinit var directoryLauncher: ActivityResultLauncher<Uri?>
    private lateinit var allFilesAccessLauncher: ActivityResultLauncher<Intent>
    private lateinit var readStoragePermissionLauncher: ActivityResultLauncher<String>
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        // All launchers are registered before super.onCreate, because registration is required
        // before the activity reaches STARTED.
        directoryLauncher =
            registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
                if (uri != null) {
                    // A failure to persist read access on the tree is swallowed, and the URI
                    // string is still returned to the caller.
                    runCatching {
                        contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                    }
                }
                pendingDirectoryChoice?.complete(uri?.toString())
                pendingDirectoryChoice = null
            }
        allFilesAccessLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                // The settings screen gives no useful result code, so the grant is re-checked
                // directly.
                pendingExternalFileAccess?.complete(hasBroadFileAccess())
                pendingExternalFileAccess = null
            }
        readStoragePermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
                pendingExternalFileAccess?.complete(granted)
                pendingExternalFileAccess = null
            }
        notificationPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        initToreadPlatform(this, this)
        rememberPlatformOpenBookIntent(intent)
        setContent {
            AndroidAppWindow(
                content = { App() }
            )
        }
        requestNotificationPermissionIfNeeded()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent)
        rememberPlatformOpenBookIntent(intent)
    }

    override suspend fun chooseDirectory(): String? {
        val result = CompletableDeferred<String?>()
        // Pending fields are read and written only on the main thread, where the launcher
        // callbacks also run.
        runOnUiThread {
            // This also refuses while a file-access request is pending, because the Downloads
            // branch reuses pendingExternalFileAccess.
            if (pendingDirectoryChoice != null || pendingExternalFileAccess != null) {
                result.complete(null)
                return@runOnUiThread
            }
            showDirectoryChoice(result)
        }
        return result.await()
    }

    override suspend fun ensureExternalFileAccess(): Boolean {
        // When access is already granted, it returns true without showing any UI.
        if (hasBroadFileAccess()) return true
        val result = CompletableDeferred<Boolean>()
        runOnUiThread {
            if (pendingExternalFileAccess != null) {
                result.complete(false)
                return@runOnUiThread
            }
            pendingExternalFileAccess = result
            // On Android 11 and later, broad access is the all-files permission granted in
            // Settings. Older versions use the runtime READ_EXTERNAL_STORAGE prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                launchAllFilesAccessSettings()
            } else {
                readStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
        return result.await()
    }

    private fun showDirectoryChoice(result: CompletableDeferred<String?>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Item 0 is Downloads and item 1 is another folder. Cancel or dismissal completes the
            // request with null.
            AlertDialog.Builder(this)
                .setTitle(strings.chooseLibraryFolder)
                .setItems(arrayOf(strings.downloads, strings.otherFolder)) { _, which ->
                    if (which == 0) {
                        chooseDownloadsDirectory(result)
                    } else {
                        launchSystemDirectoryPicker(result)
                    }
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> result.complete(null) }
                .setOnCancelListener { result.complete(null) }
                .show()
        } else {
            // Below Android 11 there is no Downloads shortcut, and the system picker opens
            // directly.
            launchSystemDirectoryPicker(result)
        }
    }

    private fun launchSystemDirectoryPicker(result: CompletableDeferred<String?>) {
        pendingDirectoryChoice = result
        directoryLauncher.launch(null)
    }

    private fun chooseDownloadsDirectory(result: CompletableDeferred<String?>) {
        // With access already held, it returns the Downloads path at once, for example
        // /storage/emulated/0/Download.
        if (hasBroadFileAccess()) {
            result.complete(downloadsPath())
            return
        }
        val fileAccess = CompletableDeferred<Boolean>()
        // The access request goes through the shared pending field so that allFilesAccessLauncher
        // completes it. The coroutine then maps true to the Downloads path and false to null.
        pendingExternalFileAccess = fileAccess
        lifecycleScope.launch {
            val granted = fileAccess.await()
            result.complete(if (granted) downloadsPath() else null)
        }
        // Reached only from the Android 11+ dialog, so the all-files settings screen is the right
        // prompt here.
        launchAllFilesAccessSettings()
    }

    private fun hasBroadFileAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    private fun launchAllFilesAccessSettings() {
        val appSpecificIntent = Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:$packageName")
        )
        // It prefers the per-app settings page and falls back to the general all-files list when
        // no activity handles the per-app intent.
        val intent = if (appSpecificIntent.resolveActivity(packageManager) != null) {
            appSpecificIntent
        } else {
            Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        }
        allFilesAccessLauncher.launch(intent)
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onDestroy() {
        // Completing with null and false resumes coroutines still awaiting a picker or a
        // permission screen when the activity is destroyed.
        pendingDirectoryChoice?.complete(null)
        pendingDirectoryChoice = null
        pendingExternalFileAccess?.complete(false)
        pendingExternalFileAccess = null
        super.onDestroy()
    }
}

/**
 * If the public Downloads directory comes back null, it falls back to the external storage root.
 */
internal fun downloadsPath(): String =
    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        ?.absolutePath
        ?: Environment.getExternalStorageDirectory().absolutePath

@Composable
internal fun AndroidAppWindow(content: @Composable () -> Unit) {
    // Safe-drawing insets pad only the top and bottom, and horizontal insets are left to the
    // content.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical)),
    ) {
        content()
    }
}

@Preview
@Composable
fun AppAndroidPreview() {
    App()
}
