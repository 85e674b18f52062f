/*
 * Builds FB2 XML as text, turns it into bytes in a chosen charset, can wrap them as a single ZIP
 * entry, and writes files. Tests chain fb2, then bytes, optionally zip, then write. The encoding
 * given to fb2 only names the charset in the XML declaration, so the same name must be passed to
 * bytes for the declaration to match the bytes. Titles and author names are inserted as given,
 * with no escaping, so they must hold no XML markup characters.
 */
package net.sylerio.toread

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Small FB2 books that the tests write themselves. */
object TestBooks {
    /** A 4x4 red PNG. */
    const val PngBase64 = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGM4Y2wMRwzEcQD7ExMhLF3NIwAAAABJRU5ErkJggg=="

    /**
     * A book with [sections] sections of [paragraphs] paragraphs each; with [image], a cover and a
     * body image that point at one PNG binary.
     */
    fun fb2(
        title: String,
        author: String = "Ann Author",
        lang: String = "en",
        sections: Int = 2,
        paragraphs: Int = 3,
        image: Boolean = false,
        encoding: String = "utf-8",
    ): String = buildString {
        // Only the declared name changes here; the text itself is still a Kotlin String.
        append("<?xml version=\"1.0\" encoding=\"$encoding\"?>\n")
        append("<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">\n")
        // Split at the first space: "Ann Author" gives "Ann" and "Author", and a name with no
        // space gives the whole name and an empty last name.
        val (first, last) = author.substringBefore(' ') to author.substringAfter(' ', "")
        append("<description><title-info><genre>prose</genre><author><first-name>$first</first-name><last-name>$last</last-name></author>")
        append("<book-title>$title</book-title><lang>$lang</lang>")
        // The cover refers to the binary by "#" plus its id.
        if (image) append("<coverpage><image l:href=\"#cover.png\"/></coverpage>")
        append("</title-info></description>\n<body>\n")
        // With the defaults, sections 2 and paragraphs 3 give "Chapter 1" and "Chapter 2", each
        // with three paragraphs.
        for (s in 1..sections) {
            append("<section><title><p>Chapter $s</p></title>\n")
            for (p in 1..paragraphs) {
                // Each paragraph has two sentences and contains the title, which the reader and
                // read-aloud tests look for.
                append("<p>This is paragraph $p of chapter $s of $title. It has two sentences.</p>\n")
            }
            // The body image goes only after the first section's paragraphs, so it is that
            // section's last block.
            if (image && s == 1) append("<image l:href=\"#cover.png\"/>\n")
            append("</section>\n")
        }
        append("</body>\n")
        // The binary's id matches the href without its "#".
        if (image) append("<binary id=\"cover.png\" content-type=\"image/png\">$PngBase64</binary>\n")
        append("</FictionBook>\n")
    }

    /**
     * charset() looks the name up and throws for a name the JVM does not know.
     */
    fun bytes(xml: String, encoding: String = "utf-8"): ByteArray = xml.toByteArray(charset(encoding))

    /**
     * The ZipEntry keeps its default method, so the entry is deflated.
     */
    fun zip(entryName: String, content: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the stream, which writes the end of the archive before toByteArray runs.
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry(entryName))
            zip.write(content)
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /**
     * Creates the missing parent directories and overwrites a file of the same name.
     */
    fun write(dir: File, name: String, content: ByteArray): File =
        File(dir, name).also { it.parentFile?.mkdirs(); it.writeBytes(content) }
}
