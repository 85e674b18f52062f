/*
 * Hyphenates all-Cyrillic words by collecting candidate breaks from a known prefix and from the
 * consonants between vowels. Candidates are found on a lowercased copy, screened by
 * isLegalRussianBreak, and inserted into the original word with two characters kept on each side.
 */
package net.sylerio.toread.text

import java.util.Locale

object RussianHyphenationPlugin : HyphenationPlugin {
    override val languageTags: Set<String> = setOf("ru", "rus")

    override fun hyphenateWord(word: String): String {
        if (word.contains(SoftHyphen)) return word
        // Words with any non-Cyrillic character, and all-capital words, are left alone.
        if (!word.isRussianWord() || word.isLikelyAbbreviation()) return word

        val lower = word.lowercase(Locale.ROOT)
        val candidates = linkedSetOf<Int>()

        addRussianPrefixBreak(lower, candidates)
        addRussianSyllableBreaks(lower, candidates)

        val legal = candidates
            .filter { lower.isLegalRussianBreak(it) }

        return insertBreaks(word, legal, minPrefix = 2, minSuffix = 2)
    }

    private fun addRussianPrefixBreak(word: String, candidates: MutableSet<Int>) {
        val prefix = RussianPrefixes.firstOrNull { word.startsWith(it) } ?: return
        candidates.add(prefix.length)
    }

    // Proposes a break in the consonant cluster between each pair of neighbouring vowels.
    private fun addRussianSyllableBreaks(word: String, candidates: MutableSet<Int>) {
        val vowels = word.indices.filter { word[it].isRussianVowel() }

        vowels.zipWithNext().forEach { (left, right) ->
            val clusterStart = left + 1
            val clusterSize = right - clusterStart

            when (clusterSize) {
                // Neighbouring vowels split between them.
                0 -> candidates.add(right)
                1 -> {
                    val consonantIndex = clusterStart
                    val consonant = word[consonantIndex]
                    // A single й, ь or ъ stays with the left syllable; any other consonant starts
                    // the right one.
                    candidates.add(if (consonant.isRussianJoiner()) consonantIndex + 1 else consonantIndex)
                }
                2 -> {
                    // Two consonants split in the middle unless one is a joiner, which then ends
                    // the left part.
                    val joiner = (clusterStart until right).firstOrNull { word[it].isRussianJoiner() }
                    val cutAt = when {
                        joiner != null -> joiner + 1
                        else -> clusterStart + 1
                    }
                    candidates.add(cutAt)
                }
                else -> addRussianClusterBreak(word, clusterStart, right, candidates)
            }
        }
    }

    private fun addRussianClusterBreak(
        word: String,
        clusterStart: Int,
        clusterEnd: Int,
        candidates: MutableSet<Int>,
    ) {
        val cluster = word.substring(clusterStart, clusterEnd)
        val joiner = (clusterStart until clusterEnd).firstOrNull { word[it].isRussianJoiner() }
        // A joiner ends the left part, unless it is the last letter before the vowel; in that case
        // no break is proposed.
        if (joiner != null) {
            if (joiner < clusterEnd - 1) candidates.add(joiner + 1)
            return
        }

        if (cluster == "ств") {
            candidates.add(clusterStart + 2)
            return
        }

        if (cluster.endsWith("ств")) {
            candidates.add(clusterEnd - 3)
            return
        }

        // Otherwise the break goes at the first position where a listed onset begins. For example,
        // a cluster "нтр" yields a break before "тр".
        for (index in clusterStart until clusterEnd) {
            if (RussianRightOnsets.any { word.startsWith(it, index) }) {
                candidates.add(index)
                return
            }
        }

        // When no rule matches, only the last consonant moves to the next line.
        candidates.add(clusterEnd - 1)
    }

}
