package net.sylerio.toread

import java.io.File

// App settings are app flags of the library database; a missing flag means the default.
private const val ThemeModeFlag = "theme_mode"
private const val AppLocaleTagFlag = "app_locale_tag"
private const val ActiveReadingFileIdFlag = "active_reading_file_id"
private const val ScanDownloadsAutomaticallyFlag = "scan_downloads_automatically"
private const val DownloadsWasScannedFlag = "downloads_was_scanned"

private suspend fun loadFlag(key: String): String? = withLibrary { it.getAppFlag(key) }

private suspend fun saveFlag(key: String, value: String?) = withLibrary { it.setAppFlag(key, value) }

/**
 * An unknown stored name gives SYSTEM, like no stored mode at all.
 */
suspend fun loadThemeMode(): ThemeMode =
    loadFlag(ThemeModeFlag)?.let { name -> ThemeMode.entries.firstOrNull { it.name == name } }
        ?: ThemeMode.SYSTEM

suspend fun saveThemeMode(mode: ThemeMode) = saveFlag(ThemeModeFlag, mode.name)

suspend fun loadAppLocaleTag(): String? = loadFlag(AppLocaleTagFlag)

/**
 * Null forgets the choice, so the system language applies again.
 */
suspend fun saveAppLocaleTag(tag: String?) = saveFlag(AppLocaleTagFlag, tag)

suspend fun loadActiveReadingFileId(): String? = loadFlag(ActiveReadingFileIdFlag)

suspend fun saveActiveReadingFileId(fileId: String?) = saveFlag(ActiveReadingFileIdFlag, fileId)

suspend fun loadScanDownloadsAutomatically(): Boolean =
    loadFlag(ScanDownloadsAutomaticallyFlag).toBoolean()

suspend fun saveScanDownloadsAutomatically(enabled: Boolean) =
    saveFlag(ScanDownloadsAutomaticallyFlag, enabled.toString())

suspend fun saveDownloadsWasScanned(scanned: Boolean) =
    saveFlag(DownloadsWasScannedFlag, scanned.toString())

suspend fun defaultLibraryScanPath(): String? = downloadsPath()

fun isDownloadsScanPath(path: String): Boolean =
    File(path).absoluteFile == File(downloadsPath()).absoluteFile
