/*
 * Chooses a hyphenation plugin by language tag and applies it to running text. Text is cut into
 * runs of letters, digits and soft hyphens. A run goes to the plugin only if it is all letters and
 * has no soft hyphen. Every other character is copied through in place.
 */
package net.sylerio.toread.text

import java.util.Locale

class HyphenationRegistry(
    plugins: List<HyphenationPlugin> = listOf(
        EnglishHyphenationPlugin,
        RussianHyphenationPlugin,
    ),
) {
    /**
     * If two plugins share a tag, toMap keeps the later one.
     */
    private val byLanguage: Map<String, HyphenationPlugin> = plugins.flatMap { plugin ->
        plugin.languageTags.map { tag -> tag.lowercase(Locale.ROOT) to plugin }
    }.toMap()

    fun pluginFor(languageTag: String?): HyphenationPlugin? {
        val tag = languageTag?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() } ?: return null
        // Example: "en-GB" becomes "en-gb", finds no exact entry, then falls back to "en".
        return byLanguage[tag] ?: byLanguage[tag.substringBefore('-')]
    }

    fun hyphenate(text: String, languageTag: String?): String {
        val plugin = pluginFor(languageTag) ?: return text
        return hyphenate(text, plugin)
    }

    private fun hyphenate(text: String, plugin: HyphenationPlugin): String {
        // The extra capacity of one character per twelve makes room for inserted hyphens.
        val output = StringBuilder(text.length + text.length / 12)
        var wordStart = -1

        // Words that already contain soft hyphens or non-letters are copied unchanged.
        fun flushWord(end: Int) {
            if (wordStart < 0) return
            val word = text.substring(wordStart, end)
            val processed = if (word.contains(SoftHyphen) || word.any { !it.isLetter() }) {
                word
            } else {
                plugin.hyphenateWord(word)
            }
            output.append(processed)
            wordStart = -1
        }

        text.forEachIndexed { index, char ->
            if (char.isLetterOrDigit() || char == SoftHyphen) {
                if (wordStart < 0) wordStart = index
            } else {
                flushWord(index)
                output.append(char)
            }
        }
        // Flushes the last word when the text ends inside one.
        flushWord(text.length)

        return output.toString()
    }
}
