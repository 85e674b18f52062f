/*
 * Proposes soft-hyphen positions in English words from two letter-pattern rules and passes them to
 * insertBreaks, which drops breaks too close to either end. Words under seven characters, or
 * already containing a soft hyphen, come back unchanged.
 */
package net.sylerio.toread.text

object EnglishHyphenationPlugin : HyphenationPlugin {
    override val languageTags: Set<String> = setOf("en", "eng")

    override fun hyphenateWord(word: String): String {
        if (word.length < 7 || word.contains(SoftHyphen)) return word
        val candidates = mutableListOf<Int>()
        var index = 2
        // Scanning from index 2 to length - 3 keeps index + 2 inside the word. Example: in
        // "pattern", index 2 proposes a break at 3, giving "pat" and "tern".
        while (index < word.length - 2) {
            val previous = word[index - 1]
            val current = word[index]
            val next = word[index + 1]
            // vowel-consonant-vowel: break before the consonant
            if (previous.isVowel() && current.isConsonant() && next.isVowel()) {
                candidates.add(index)
            }
            // two consonants followed by a vowel: break between the consonants
            if (current.isConsonant() && next.isConsonant() && word.getOrNull(index + 2)?.isVowel() == true) {
                candidates.add(index + 1)
            }
            index++
        }
        return insertBreaks(word, candidates, minPrefix = 3, minSuffix = 3)
    }
}
