package net.sylerio.toread

import android.app.Activity
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private var appContext: Context? = null

/**
 * The activity that answers directory and file-access requests; MainActivity sets itself here.
 */
var directoryChooser: AndroidLibraryDirectoryChooser? = null

/**
 * Null until MainActivity has started, so callers without a context do nothing.
 */
fun androidAppContext(): Context? = appContext

/**
 * Keeps the application context (never the activity itself) and the activity's directory chooser.
 */
fun initToreadPlatform(activity: Activity, chooser: AndroidLibraryDirectoryChooser) {
    appContext = activity.applicationContext
    directoryChooser = chooser
}

internal fun requireAppContext(): Context =
    androidAppContext() ?: error(strings.couldNotOpenLibrary)

fun isPlatformDarkTheme(): Boolean =
    androidAppContext()?.resources?.configuration?.isNightMode() ?: false

/**
 * Reports every later change of the system night mode until the returned function is called.
 */
fun watchPlatformDarkTheme(onChange: (Boolean) -> Unit): () -> Unit {
    val context = androidAppContext() ?: return {}
    val callbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            onChange(newConfig.isNightMode())
        }

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() = Unit
    }
    context.registerComponentCallbacks(callbacks)
    return { context.unregisterComponentCallbacks(callbacks) }
}

private fun Configuration.isNightMode(): Boolean =
    (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

fun isContentUri(path: String): Boolean = path.startsWith("content://")

/**
 * Paths in shared storage need all-files access; the app's own directories there do not.
 */
fun requiresExternalFileAccess(path: String): Boolean {
    val file = File(path).absoluteFile
    val appDirectory = androidAppContext()?.getExternalFilesDir(null)?.parentFile
    return file.startsWith(Environment.getExternalStorageDirectory().absoluteFile) &&
        (appDirectory == null || !file.startsWith(appDirectory))
}

suspend fun chooseLibraryScanDirectory(): String? = directoryChooser?.chooseDirectory()

private val libraryLogLock = Any()

private fun libraryLogFile(): File? = androidAppContext()?.let { File(it.filesDir, "library-scan.log") }

fun libraryLogPath(): String? = libraryLogFile()?.absolutePath

/**
 * Appends one time-stamped line; without a context the message is dropped.
 */
fun appendLibraryLog(message: String) {
    val file = libraryLogFile() ?: return
    val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    synchronized(libraryLogLock) {
        file.appendText("$time $message\n")
    }
}
