/*
 * Exposes a platform's name; on Android, getPlatform returns the AndroidPlatform implementation.
 */
package net.sylerio.toread

interface Platform {
    val name: String
}
