/*
 * Reads and writes FB2. Input bytes are either unzipped or decoded to an XML string, which
 * Fb2XmlMapper maps to an Fb2Book. Export maps the book back to XML and can wrap it in a stored
 * ZIP.
 */
package net.sylerio.toread.fb2

object Fb2Format {
    const val Namespace: String = "http://www.gribuser.ru/xml/fictionbook/2.0"
    const val XLinkNamespace: String = "http://www.w3.org/1999/xlink"

    fun parseXml(xml: String): Fb2Book = Fb2XmlMapper.fromXml(xml)

    fun parse(input: ByteArray, fileName: String? = null): Fb2Book {
        val xml =
            if (input.looksLikeZip() || fileName?.endsWith(".zip", ignoreCase = true) == true) {
                Fb2Zip.extractFb2Xml(input)
            } else {
                Fb2XmlEncoding.decodeXml(input)
            }
        return parseXml(xml)
    }

    fun exportXml(book: Fb2Book): String = Fb2XmlMapper.toXml(book)

    fun exportZip(book: Fb2Book, entryName: String = "book.fb2"): ByteArray {
        require(entryName.endsWith(".fb2", ignoreCase = true)) {
            "FB2 ZIP entry name should end with .fb2"
        }
        return Fb2Zip.createStoredZip(entryName, exportXml(book).encodeToByteArray())
    }

    private fun ByteArray.looksLikeZip(): Boolean =
        size >= 4 && this[0] == 'P'.code.toByte() && this[1] == 'K'.code.toByte() && this[2] == 3.toByte() && this[3] == 4.toByte()
}
