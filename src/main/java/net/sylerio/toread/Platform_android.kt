/*
 * Supplies the Android Platform implementation; each call creates a new AndroidPlatform instance.
 */
package net.sylerio.toread

fun getPlatform(): Platform = AndroidPlatform()
