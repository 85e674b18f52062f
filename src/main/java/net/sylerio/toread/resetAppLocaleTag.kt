/*
 * Calls saveAppLocaleTag with null instead of a language's locale tag.
 */
package net.sylerio.toread

suspend fun resetAppLocaleTag() {
    saveAppLocaleTag(null)
}
