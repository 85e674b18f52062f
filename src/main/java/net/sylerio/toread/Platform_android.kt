package net.sylerio.toread

/**
 * Returns a new AndroidPlatform on every call.
 */
actual fun getPlatform(): Platform = AndroidPlatform()
