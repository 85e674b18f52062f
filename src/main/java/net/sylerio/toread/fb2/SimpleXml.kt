/*
 * Parses a whole XML string into an XmlElement tree by recursive descent. One Parser holds a
 * cursor into the string, and every reader advances it past what it consumed, so calls happen
 * strictly in document order. A leading byte order mark and any prolog of comments and processing
 * instructions are skipped. Then exactly one root element is read, and anything after it other
 * than whitespace, comments or processing instructions is rejected. Text and attribute values pass
 * through decodeEntities, while CDATA is kept literally.
 */
package net.sylerio.toread.fb2

internal object SimpleXml {
    fun parse(xml: String): XmlElement = Parser(xml).parse()

    private class Parser(private val xml: String) {
        // Position of the next unread character; error messages report it as the offset.
        private var index = 0

        fun parse(): XmlElement {
            skipBom()
            skipMisc()
            val root = readElement()
            skipMisc()
            if (index < xml.length) throw error("Unexpected content after root element")
            return root
        }

        // Expects the cursor on '<'. A comment or processing instruction found there is skipped
        // and the next element read instead, so the result is always an element. Attributes keep
        // their order in the linked map; a repeated attribute name keeps its last value.
        private fun readElement(): XmlElement {
            expect('<')
            if (peek() == '/') throw error("Unexpected closing tag")
            if (startsWith("!--")) return skipCommentAndReadNext()
            if (startsWith("?")) {
                skipProcessingInstruction()
                skipMisc()
                return readElement()
            }
            val name = readName()
            val attributes = linkedMapOf<String, String>()
            while (true) {
                skipWhitespace()
                when {
                    // A self-closing tag returns at once with no children.
                    startsWith("/>") -> {
                        index += 2
                        return XmlElement(name, attributes, emptyList())
                    }
                    startsWith(">") -> {
                        index += 1
                        break
                    }
                    else -> {
                        val attributeName = readName()
                        skipWhitespace()
                        expect('=')
                        skipWhitespace()
                        attributes[attributeName] = readAttributeValue()
                    }
                }
            }

            val children = mutableListOf<XmlNode>()
            while (index < xml.length) {
                when {
                    // The closing name must equal the opening name exactly, and whitespace is
                    // allowed before '>'.
                    startsWith("</") -> {
                        index += 2
                        val closing = readName()
                        if (closing != name) throw error("Expected closing tag for $name, got $closing")
                        skipWhitespace()
                        expect('>')
                        return XmlElement(name, attributes, children)
                    }
                    // Comments, CDATA and processing instructions also start with '<', so they are
                    // tested before the general element case.
                    startsWith("<!--") -> skipComment()
                    startsWith("<![CDATA[") -> children += XmlNode.TextNode(readCData())
                    startsWith("<?") -> skipProcessingInstruction()
                    peek() == '<' -> children += XmlNode.ElementNode(readElement())
                    else -> children += XmlNode.TextNode(decodeEntities(readText()))
                }
            }
            // Reached when the input ends before the matching closing tag.
            throw error("Unclosed tag $name")
        }

        private fun skipCommentAndReadNext(): XmlElement {
            // Steps back onto the '<' that readElement already consumed before skipping the
            // comment.
            index -= 1
            skipComment()
            skipMisc()
            return readElement()
        }

        private fun readName(): String {
            val start = index
            // Stops only at whitespace, '/', '>' or '=', so any other character, such as ':',
            // becomes part of the name.
            while (index < xml.length && !xml[index].isWhitespace() && xml[index] != '/' && xml[index] != '>' && xml[index] != '=') {
                index++
            }
            if (start == index) throw error("Expected XML name")
            return xml.substring(start, index)
        }

        private fun readAttributeValue(): String {
            val quote = peek()
            // The opening quote alone ends the value, so the other kind may appear inside, as in
            // 'say "hi"'.
            if (quote != '"' && quote != '\'') throw error("Expected quoted attribute value")
            index++
            val start = index
            while (index < xml.length && xml[index] != quote) index++
            if (index >= xml.length) throw error("Unclosed attribute value")
            val value = xml.substring(start, index)
            index++
            return decodeEntities(value)
        }

        private fun readText(): String {
            val start = index
            while (index < xml.length && xml[index] != '<') index++
            return xml.substring(start, index)
        }

        private fun readCData(): String {
            index += "<![CDATA[".length
            // Content runs to the first "]]>", and the cursor moves past it.
            val end = xml.indexOf("]]>", startIndex = index)
            if (end < 0) throw error("Unclosed CDATA section")
            val value = xml.substring(index, end)
            index = end + 3
            return value
        }

        // Loops because whitespace, comments and processing instructions may alternate any number
        // of times.
        private fun skipMisc() {
            while (true) {
                skipWhitespace()
                when {
                    startsWith("<?") -> skipProcessingInstruction()
                    startsWith("<!--") -> skipComment()
                    else -> return
                }
            }
        }

        private fun skipProcessingInstruction() {
            val end = xml.indexOf("?>", startIndex = index)
            if (end < 0) throw error("Unclosed processing instruction")
            index = end + 2
        }

        private fun skipComment() {
            val end = xml.indexOf("-->", startIndex = index)
            if (end < 0) throw error("Unclosed XML comment")
            index = end + 3
        }

        private fun skipWhitespace() {
            while (index < xml.length && xml[index].isWhitespace()) index++
        }

        private fun skipBom() {
            // A byte order mark is recognised only as the very first character.
            if (xml.startsWith("\uFEFF")) index = 1
        }

        private fun startsWith(value: String): Boolean = xml.startsWith(value, startIndex = index)

        private fun peek(): Char {
            if (index >= xml.length) throw error("Unexpected end of XML")
            return xml[index]
        }

        private fun expect(char: Char) {
            if (peek() != char) throw error("Expected '$char'")
            index++
        }

        // Builds the exception without throwing it; callers throw it, and the message carries the
        // current offset.
        private fun error(message: String): Fb2ParseException = Fb2ParseException("$message at offset $index")
    }
}

/**
 * Replaces the five predefined entities and decimal or hex character references, returning the
 * input untouched when it has no '&'. A '&' with no later ';' is copied literally. Example: "a
 * &lt; b &#65;" gives "a < b A".
 */
internal fun decodeEntities(value: String): String {
    if ('&' !in value) return value
    return buildString(value.length) {
        var i = 0
        while (i < value.length) {
            val char = value[i]
            if (char != '&') {
                append(char)
                i++
                continue
            }
            // Everything from after '&' up to the next ';' is taken as the entity name.
            val end = value.indexOf(';', startIndex = i + 1)
            if (end < 0) {
                append(char)
                i++
                continue
            }
            val entity = value.substring(i + 1, end)
            // A code point above U+FFFF becomes a surrogate pair.
            val decoded = when {
                entity == "lt" -> "<"
                entity == "gt" -> ">"
                entity == "amp" -> "&"
                entity == "quot" -> "\""
                entity == "apos" -> "'"
                // Hex example: "#x41" parses to 0x41 and yields "A".
                entity.startsWith("#x") -> entity.drop(2).toIntOrNull(16)?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: "&"
                entity.startsWith("#") -> entity.drop(1).toIntOrNull()?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: "&"
                else -> "&"
            }
            append(decoded)
            // Unknown named entities are kept as written
            if (!entity.startsWith("#") && entity !in setOf("lt", "gt", "amp", "quot", "apos")) {
                append(entity)
                append(';')
            }
            // Resumes right after the ';'.
            i = end + 1
        }
    }
}
