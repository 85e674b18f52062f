package net.sylerio.toread

/**
 * A null value removes the key, so a cleared setting is not kept from before.
 */
internal fun android.content.SharedPreferences.Editor.putStringOrRemove(key: String, value: String?): android.content.SharedPreferences.Editor =
    if (value == null) remove(key) else putString(key, value)
