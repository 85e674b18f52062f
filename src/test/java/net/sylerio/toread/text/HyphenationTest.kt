/*
 * Checks HyphenationRegistry.hyphenate by turning each inserted SoftHyphen into '|' so break
 * points are readable. Language tags are matched loosely: "en-US", "eng", "ru" and "RU" all select
 * rules, while null and "de" leave text unchanged.
 */
package net.sylerio.toread.text

import org.junit.Assert.assertEquals
import org.junit.Test

class HyphenationTest {
    private val registry = HyphenationRegistry()

    private fun marked(text: String, language: String?) = registry.hyphenate(text, language).replace(SoftHyphen, '|')

    @Test
    fun englishAndRussianWordsGetBreakPoints() {
        assertEquals("The com|pu|ter, again.", marked("The computer, again.", "en-US"))
        assertEquals("Hiber|na|tion", marked("Hibernation", "eng"))
        assertEquals("ин|фор|ма|ция", marked("информация", "ru"))
        assertEquals("чув|ство и бе|зум|ный", marked("чувство и безумный", "RU"))
    }

    @Test
    fun unknownLanguagesAndMarkedWordsStayUnchanged() {
        assertEquals("computer", marked("computer", null))
        assertEquals("computer", marked("computer", "de"))
        // A word that already holds a soft hyphen keeps only that existing break.
        assertEquals("com|puter", marked("com\u00ADputer", "en"))
        assertEquals("РОСКОСМОС", marked("РОСКОСМОС", "ru"))
    }
}
