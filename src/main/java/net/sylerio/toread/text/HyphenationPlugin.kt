/*
 * A hyphenator registered under language tags that maps one word to its soft-hyphenated form.
 */
package net.sylerio.toread.text

interface HyphenationPlugin {
    val languageTags: Set<String>

    fun hyphenateWord(word: String): String
}
