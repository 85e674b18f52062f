/*
 * Writes a string preference, or removes the key when value is null.
 */
package net.sylerio.toread

import android.content.SharedPreferences

internal fun SharedPreferences.Editor.putStringOrRemove(key: String, value: String?): SharedPreferences.Editor =
    if (value == null) remove(key) else putString(key, value)
