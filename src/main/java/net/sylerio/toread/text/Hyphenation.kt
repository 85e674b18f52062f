/*
 * Holds the character tests and break rules both plugins share. Each plugin collects candidate
 * indexes and passes them to insertBreaks, which turns them into soft hyphens; Russian candidates
 * are first screened by isLegalRussianBreak.
 */
package net.sylerio.toread.text

const val SoftHyphen = '\u00AD'

/**
 * Searched in list order by firstOrNull, so "подъ" has to stay ahead of "под" for words starting
 * with it to break after the hard sign.
 */
internal val RussianPrefixes = listOf(
    "сверх", "подъ", "пере", "пред", "без", "бес", "воз", "вос",
    "низ", "нис", "раз", "рас", "роз", "рос", "под", "при", "про",
    "над", "меж", "вз", "вс", "из", "ис", "от", "об",
)

/**
 * Two-consonant starts that addRussianClusterBreak keeps together at the head of the next
 * syllable.
 */
internal val RussianRightOnsets = listOf(
    "ст", "ск", "сп", "сн", "сл", "см", "св", "бр", "бл", "вр", "вл",
    "гр", "гл", "др", "тр", "кр", "кл", "пр", "пл", "фр", "фл",
)

/**
 * Inserts soft hyphens before the given character indexes, skipping breaks that
 * would leave fewer than [minPrefix] or [minSuffix] characters on either side.
 */
internal fun insertBreaks(
    word: String,
    breaks: List<Int>,
    minPrefix: Int,
    minSuffix: Int,
): String {
    // Duplicates are harmless; a break at index i puts the hyphen before word[i].
    val legal = breaks.distinct()
        .filter { it >= minPrefix && word.length - it >= minSuffix }
        .toSet()
    if (legal.isEmpty()) return word

    return buildString(word.length + legal.size) {
        word.forEachIndexed { index, char ->
            if (legal.contains(index)) append(SoftHyphen)
            append(char)
        }
    }
}

internal fun Char.isVowel() = lowercaseChar() in "aeiouy"

internal fun Char.isConsonant() = isLetter() && !isVowel()

internal fun Char.isRussianVowel() = lowercaseChar() in "аеёиоуыэюя"

private fun Char.isRussianConsonant() = lowercaseChar() in "бвгджзклмнпрстфхцчшщ"

internal fun Char.isRussianJoiner() = lowercaseChar() in "йьъ"

private fun Char.isRussianLetter() = lowercaseChar() in "абвгдеёжзийклмнопрстуфхцчшщъыьэюя"

internal fun String.isRussianWord() = all { it.isRussianLetter() }

internal fun String.isLikelyAbbreviation() = length > 1 && all { it.isUpperCase() }

// Both parts must contain a vowel, and the break may not separate a consonant from the vowel after it.
internal fun String.isLegalRussianBreak(index: Int): Boolean {
    // Each side must keep at least two characters, so words shorter than four never get a break.
    if (index < 2 || length - index < 2) return false
    if (!take(index).any { it.isRussianVowel() }) return false
    if (!drop(index).any { it.isRussianVowel() }) return false

    val previous = this[index - 1]
    val next = this[index]
    if (next.lowercaseChar() in "ьъйы") return false
    if (next.isRussianJoiner()) return false
    if (previous.isRussianConsonant() && next.isRussianVowel()) return false

    return true
}
