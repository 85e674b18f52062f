/*
 * Checks Fb2Format against books from TestBooks. It parses plain XML, a zipped copy, and a
 * windows-1251 book. It exports to XML and to ZIP and reads both back. It also checks that
 * malformed input always ends in Fb2ParseException and not in another error. Every test starts
 * from one book with a cover and the default two chapters of three paragraphs.
 */
package net.sylerio.toread.fb2

import java.util.Base64
import net.sylerio.toread.TestBooks
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class Fb2FormatTest {
    /**
     * The shared book has its image on, so it has a cover, a body image and one binary.
     */
    private val xml = TestBooks.fb2("Silent Harbor", author = "Ann Author", image = true)

    @Test
    fun parsesPlainZippedAndWindows1251Books() {
        val book = Fb2Format.parse(TestBooks.bytes(xml), "harbor.fb2")
        assertEquals("Silent Harbor", book.title)
        assertEquals(listOf("Ann Author"), book.authors.map { it.displayName })
        assertEquals("en", book.language)
        assertEquals(listOf("Chapter 1", "Chapter 2"), book.sections.map { it.title })
        val first = book.sections.first()
        // Three paragraphs come from the default paragraphs = 3.
        assertEquals(3, first.paragraphs.size)
        assertEquals("This is paragraph 2 of chapter 1 of Silent Harbor. It has two sentences.", first.paragraphs[1])
        // The body image is the first section's last block, after its paragraphs.
        assertEquals(Fb2Block.Image(Fb2ImageRef("#cover.png")), first.blocks.last())
        // Text is trimmed once, after an inline element's spaces are joined in.
        val spaced = Fb2Format.parseXml(xml.replace("<p>Chapter 2</p>", "<p>Chapter<emphasis> 2</emphasis></p>"))
        assertEquals("Chapter 2", spaced.sections[1].title)
        val cover = book.binaryFor(book.coverImages.single())!!
        assertEquals("image/png", cover.contentType)
        // Both sides are decoded, so the bytes are compared and not the layout of the base64 text.
        assertArrayEquals(Base64.getDecoder().decode(TestBooks.PngBase64), Base64.getDecoder().decode(cover.base64))

        // A deflated ZIP entry, found by its content or by the name.
        val zip = TestBooks.zip("harbor.fb2", TestBooks.bytes(xml))
        // Without a name, the ZIP must be recognised from its content; with a ".fb2.zip" name the
        // result must be the same book.
        assertEquals(book, Fb2Format.parse(zip))
        assertEquals(book, Fb2Format.parse(zip, "harbor.fb2.zip"))

        val russian = TestBooks.fb2("Тихая гавань", author = "Лев Толстой", lang = "ru", encoding = "windows-1251")
        // The declaration and the bytes both use windows-1251, and the Cyrillic text must come
        // back unchanged.
        val ru = Fb2Format.parse(TestBooks.bytes(russian, "windows-1251"))
        assertEquals("Тихая гавань", ru.title)
        assertEquals("Лев Толстой", ru.authors.single().displayName)
        assertTrue(ru.sections[1].paragraphs[0].endsWith("Тихая гавань. It has two sentences."))
    }

    @Test
    fun exportedXmlAndZipReadBackEqual() {
        val book = Fb2Format.parseXml(xml)
        // The exported XML and the exported ZIP must both read back to one equal book.
        val fromXml = Fb2Format.parseXml(Fb2Format.exportXml(book))
        val fromZip = Fb2Format.parse(Fb2Format.exportZip(book, "harbor.fb2"))
        assertEquals(fromXml, fromZip)
        assertEquals(book.title, fromXml.title)
        assertEquals(book.authors, fromXml.authors)
        assertEquals(book.language, fromXml.language)
        assertEquals(book.genres, fromXml.genres)
        assertEquals(book.coverImages, fromXml.coverImages)
        assertEquals(book.binaries, fromXml.binaries)
        // Sections are compared by title, paragraphs and images only.
        assertEquals(
            book.sections.map { Triple(it.title, it.paragraphs, it.images) },
            fromXml.sections.map { Triple(it.title, it.paragraphs, it.images) },
        )
        // An entry name of "harbor.zip" is refused, while "harbor.fb2" above is accepted.
        assertThrows(IllegalArgumentException::class.java) { Fb2Format.exportZip(book, "harbor.zip") }
    }

    @Test
    fun brokenFilesFailWithParseException() {
        // Inputs that are not XML, XML cut off, a book with no title, a root that is not
        // FictionBook, and a ZIP cut to half its size.
        val broken = listOf(
            "plain text".toByteArray(),
            TestBooks.bytes("<FictionBook><description><title-info>"),
            TestBooks.bytes(xml.replace("<book-title>Silent Harbor</book-title>", "")),
            TestBooks.bytes("<html><body/></html>"),
            TestBooks.zip("harbor.fb2", TestBooks.bytes(xml)).let { it.copyOf(it.size / 2) },
        )
        // Parsed without a name, so the format is detected from the bytes alone.
        broken.forEach { bytes ->
            assertThrows(Fb2ParseException::class.java) { Fb2Format.parse(bytes) }
        }
    }
}
