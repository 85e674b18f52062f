/*
 * Converts between FB2 XML text and the Fb2Book model, keeping no state between calls. fromXml
 * parses with SimpleXml and throws Fb2ParseException when the FictionBook root, description,
 * title-info or book-title is absent. It fills the book from title-info, optional document-info,
 * one chosen body and the binary elements, turning section markup into Fb2Section trees of styled,
 * merged spans. toXml concatenates the document in a fixed element order, escaping text and
 * attribute values itself and filling missing authors and document-info fields with placeholders.
 * Sections are written from their title, image, paragraph and subsection lists only, so blocks and
 * span styles are not written back.
 */
package net.sylerio.toread.fb2

/**
 * Compares the text after the first ':' of each key, and a key with no colon is compared whole. So
 * "xlink:href", "l:href" and "href" all match "href"; the first match in the map's iteration order
 * wins.
 */
private fun XmlElement.attributeLocal(localName: String): String? =
    attributes.entries.firstOrNull { it.key.substringAfter(':') == localName }?.value

/** Converts between FB2 XML text and [Fb2Book]. */
object Fb2XmlMapper {
    /**
        Parses the FB2 document in [xml] into a [Fb2Book].
     */
    fun fromXml(xml: String): Fb2Book {
        val root = SimpleXml.parse(xml)
        if (root.localName != "FictionBook") {
            throw Fb2ParseException("Expected FictionBook root element, got ${root.name}")
        }
        val description = root.first("description")
            ?: throw Fb2ParseException("FB2 document is missing description")
        val titleInfo = description.first("title-info")
            ?: throw Fb2ParseException("FB2 document is missing description/title-info")
        val documentInfo = description.first("document-info")
        // Picks the first body whose name attribute is not "notes", including a body with no name
        // attribute. If every body is named notes, the first is used anyway. With no body at all,
        // body title, body images and sections come out empty.
        val mainBody = root.children("body").firstOrNull { it.attributes["name"] != "notes" }
            ?: root.first("body")

        // Only book-title is required here. Genres, annotation and date drop blank text, and
        // nameless sequences, href-less images and binaries lacking id or content-type are
        // skipped. Author and translator lists keep every element found.
        return Fb2Book(
            title = titleInfo.firstText("book-title")
                ?: throw Fb2ParseException("FB2 document is missing book-title"),
            authors = titleInfo.children("author").map { it.toAuthor() },
            language = titleInfo.firstText("lang"),
            sourceLanguage = titleInfo.firstText("src-lang"),
            genres = titleInfo.children("genre").mapNotNull { it.text().nonBlankOrNull() },
            annotation = titleInfo.first("annotation")?.text()?.nonBlankOrNull(),
            keywords = titleInfo.firstText("keywords"),
            date = titleInfo.first("date")?.text()?.nonBlankOrNull(),
            translators = titleInfo.children("translator").map { it.toAuthor() },
            sequences = titleInfo.children("sequence").mapNotNull { it.toSequence() },
            coverImages = titleInfo.first("coverpage")?.children("image")?.mapNotNull { it.toImageRef() }.orEmpty(),
            documentInfo = documentInfo.toDocumentInfo(),
            bodyTitle = mainBody?.first("title")?.children("p")
                ?.mapNotNull { it.text().nonBlankOrNull() }.orEmpty(),
            bodyImages = mainBody?.children("image")?.mapNotNull { it.toImageRef() }.orEmpty(),
            sections = mainBody?.children("section")?.map { it.toSection() }.orEmpty(),
            binaries = root.children("binary").mapNotNull { it.toBinary() },
        )
    }

    /**
        Serializes [book] to FB2 XML text.
     */
    fun toXml(book: Fb2Book): String = buildString {
        // The declaration says UTF-8 while the result is a String, so whoever writes it out must
        // encode it as UTF-8 for the declaration to hold.
        append("""<?xml version="1.0" encoding="UTF-8"?>""")
        append("\n")
        append("""<FictionBook xmlns="http://www.gribuser.ru/xml/fictionbook/2.0"""")
        append(""" xmlns:xlink="http://www.w3.org/1999/xlink">""")
        append("<description><title-info>")
        // Blank genres are skipped by appendRepeated; the others keep their original whitespace.
        appendRepeated("genre", book.genres)
        // With no authors, one author with nickname "Unknown" is written, and this substituted
        // list is reused for document-info below.
        val authors = book.authors.ifEmpty { listOf(Fb2Author(nickname = "Unknown")) }
        authors.forEach { appendAuthor(it) }
        // book-title is written even when blank, since appendElement checks nothing.
        appendElement("book-title", book.title)
        // Blank values are omitted, and non-blank values are written untrimmed.
        book.annotation.nonBlankOrNull()?.let { appendElement("annotation", it) }
        book.keywords.nonBlankOrNull()?.let { appendElement("keywords", it) }
        book.date.nonBlankOrNull()?.let { appendElement("date", it) }
        if (book.coverImages.isNotEmpty()) {
            append("<coverpage>")
            book.coverImages.forEach { appendImage(it) }
            append("</coverpage>")
        }
        book.language.nonBlankOrNull()?.let { appendElement("lang", it) }
        book.sourceLanguage.nonBlankOrNull()?.let { appendElement("src-lang", it) }
        // Translators reuse the author fields without the author wrapper, so a translator with no
        // usable name also gets the "Unknown" nickname.
        book.translators.forEach { author ->
            append("<translator>")
            appendAuthorFields(author)
            append("</translator>")
        }
        book.sequences.forEach { sequence ->
            append("""<sequence name="${sequence.name.attribute()}"""")
            sequence.number.nonBlankOrNull()?.let { append(""" number="${it.attribute()}"""") }
            append("/>")
        }
        append("</title-info><document-info>")
        // Falls back to the already substituted title-info list, so document-info always has at
        // least one author.
        val documentAuthors = book.documentInfo.authors.ifEmpty { authors }
        documentAuthors.forEach { appendAuthor(it) }
        // Missing or blank date, id and version get fixed defaults, so these three elements are
        // always written.
        appendElement("date", book.documentInfo.date.nonBlankOrNull() ?: "1970-01-01")
        appendElement("id", book.documentInfo.id.nonBlankOrNull() ?: "toread-generated")
        appendElement("version", book.documentInfo.version.nonBlankOrNull() ?: "1.0")
        append("</document-info></description><body>")
        book.bodyImages.forEach { appendImage(it) }
        if (book.bodyTitle.isNotEmpty()) {
            append("<title>")
            book.bodyTitle.forEach { appendElement("p", it) }
            append("</title>")
        }
        book.sections.forEach { appendSection(it) }
        append("</body>")
        book.binaries.forEach { binary ->
            append("""<binary id="${binary.id.attribute()}"""")
            append(""" content-type="${binary.contentType.attribute()}">""")
            // The payload is appended without escaping; fromXml stores it with all whitespace
            // removed, so a parsed book writes it back as one unbroken run.
            append(binary.base64)
            append("</binary>")
        }
        append("</FictionBook>")
    }

    /**
        Returns this value, or null when it is null or blank; the value itself is not trimmed.
     */
    private inline fun String?.nonBlankOrNull(): String? = this?.takeIf { it.isNotBlank() }

    /**
        Creates a [Fb2DocumentInfo] from this optional document-info element.
     */
    private fun XmlElement?.toDocumentInfo(): Fb2DocumentInfo = Fb2DocumentInfo(
        authors = this?.children("author")?.map { it.toAuthor() }.orEmpty(),
        date = this?.first("date")?.text()?.nonBlankOrNull(),
        id = this?.firstText("id"),
        version = this?.firstText("version"),
    )

    /**
        Creates a [Fb2Author] from this element.
     */
    private fun XmlElement.toAuthor(): Fb2Author = Fb2Author(
        firstName = firstText("first-name"),
        middleName = firstText("middle-name"),
        lastName = firstText("last-name"),
        nickname = firstText("nickname"),
    )

    /**
        Creates a [Fb2Sequence] from this element, or null when it has no name.
     */
    private fun XmlElement.toSequence(): Fb2Sequence? {
        // A missing or blank name drops the whole sequence, and a blank number becomes null:
        // name="Saga" number=" " gives Fb2Sequence("Saga", null).
        val name = attributes["name"].nonBlankOrNull() ?: return null
        return Fb2Sequence(name, attributes["number"].nonBlankOrNull())
    }

    /**
        Creates a [Fb2Binary] from this element, or null when id or content type is missing.
     */
    private fun XmlElement.toBinary(): Fb2Binary? {
        val id = attributes["id"].nonBlankOrNull() ?: return null
        val contentType = attributes["content-type"].nonBlankOrNull() ?: return null
        // Whitespace is removed everywhere, not just at the ends: "AAAA\n  BBBB" is stored as
        // "AAAABBBB".
        return Fb2Binary(id, contentType, text().filterNot { it.isWhitespace() })
    }

    /**
        Creates a [Fb2ImageRef] from this element, or null when it has no href.
     */
    private fun XmlElement.toImageRef(): Fb2ImageRef? {
        // href is found under any namespace prefix, whereas alt must be the exact key "alt".
        val href = attributeLocal("href").nonBlankOrNull() ?: return null
        return Fb2ImageRef(href = href, alt = attributes["alt"].nonBlankOrNull())
    }

    /**
        Creates a [Fb2Section] from this element, keeping mixed child order.
     */
    private fun XmlElement.toSection(): Fb2Section {
        // Walks nodes rather than children so mixed order is kept. Text nodes and elements other
        // than p, subtitle, empty-line and image yield no block; that includes title and nested
        // section. Images without an href are dropped.
        val contents = nodes.mapNotNull { node ->
            val child = (node as? XmlNode.ElementNode)?.element ?: return@mapNotNull null
            when (child.localName) {
                "p" -> Fb2Block.Paragraph(child.toText())
                "subtitle" -> Fb2Block.Subtitle(child.toText())
                "empty-line" -> Fb2Block.EmptyLine
                "image" -> child.toImageRef()?.let(Fb2Block::Image)
                else -> null
            }
        }
        // The title is the text of the first title element. Paragraphs and images are derived from
        // the same block list, so they always agree with blocks, while subsections recurse.
        return Fb2Section(
            title = first("title")?.text()?.nonBlankOrNull(),
            paragraphs = contents.paragraphText(),
            images = contents.filterIsInstance<Fb2Block.Image>().map { it.image },
            sections = children("section").map { it.toSection() },
            blocks = contents,
        )
    }

    /**
        Creates a [Fb2Text] from the inline content of this element.
     */
    private fun XmlElement.toText(): Fb2Text = Fb2Text(spansFrom(nodes).mergeAdjacent())

    /**
        Returns the non-blank plain text of every paragraph block.
     */
    private fun List<Fb2Block>.paragraphText(): List<String> = mapNotNull { block ->
        (block as? Fb2Block.Paragraph)?.content?.plainText?.nonBlankOrNull()
    }

    /**
        Flattens [nodes] into text spans, accumulating inline styles from nested elements.
     */
    private fun spansFrom(nodes: List<XmlNode>, styles: Set<Fb2TextStyle> = emptySet()): List<Fb2TextSpan> =
        nodes.flatMap { node ->
            when (node) {
                is XmlNode.TextNode -> listOfNotNull(node.text.takeIf { it.isNotEmpty() }?.let {
                    // Only empty text is dropped; whitespace-only text is kept so spaces between
                    // styled words survive.
                    Fb2TextSpan(it, styles)
                })
                is XmlNode.ElementNode -> {
                    // Styles accumulate as a set per nesting level. In
                    // <p>a<strong>b<emphasis>c</emphasis></strong></p>, the spans are a with none,
                    // b with Strong, and c with Strong and Emphasis. Any other element adds
                    // nothing, but its text is kept.
                    val nextStyles = when (node.element.localName) {
                        "strong" -> styles + Fb2TextStyle.Strong
                        "emphasis" -> styles + Fb2TextStyle.Emphasis
                        "strikethrough" -> styles + Fb2TextStyle.Strikethrough
                        "sub" -> styles + Fb2TextStyle.Subscript
                        "sup" -> styles + Fb2TextStyle.Superscript
                        "code" -> styles + Fb2TextStyle.Code
                        else -> styles
                    }
                    spansFrom(node.element.nodes, nextStyles)
                }
            }
        }

    /**
        Joins neighbouring spans that share the same styles.
     */
    private fun List<Fb2TextSpan>.mergeAdjacent(): List<Fb2TextSpan> {
        if (isEmpty()) return emptyList()
        // Replaces the last span when styles match: a{}, b{Strong}, c{Strong} become a{},
        // bc{Strong}. Text on both sides of an unstyled element therefore merges too.
        return fold(mutableListOf<Fb2TextSpan>()) { result, span ->
            val previous = result.lastOrNull()
            if (previous != null && previous.styles == span.styles) {
                result[result.lastIndex] = previous.copy(text = previous.text + span.text)
            } else {
                result += span
            }
            result
        }
    }

    /**
        Appends [section] with its title, images, paragraphs and nested sections.
     */
    private fun StringBuilder.appendSection(section: Fb2Section) {
        append("<section>")
        // The title is written only when non-blank, as a single p inside title.
        section.title.nonBlankOrNull()?.let { append("<title>"); appendElement("p", it); append("</title>") }
        // All images precede all paragraphs whatever their order in blocks, and nested sections
        // come last.
        section.images.forEach { appendImage(it) }
        section.paragraphs.forEach { appendElement("p", it) }
        section.sections.forEach { appendSection(it) }
        append("</section>")
    }

    /**
        Appends [author] wrapped in an author element.
     */
    private fun StringBuilder.appendAuthor(author: Fb2Author) {
        append("<author>")
        appendAuthorFields(author)
        append("</author>")
    }

    /**
        Appends the name elements of [author], falling back to an "Unknown" nickname.
     */
    private fun StringBuilder.appendAuthorFields(author: Fb2Author) {
        author.firstName.nonBlankOrNull()?.let { appendElement("first-name", it) }
        author.middleName.nonBlankOrNull()?.let { appendElement("middle-name", it) }
        author.lastName.nonBlankOrNull()?.let { appendElement("last-name", it) }
        author.nickname.nonBlankOrNull()?.let { appendElement("nickname", it) }
        // The fallback depends on displayName from Fb2Author, not on the four fields checked
        // above.
        if (author.displayName.isBlank()) appendElement("nickname", "Unknown")
    }

    /**
        Appends an image element referring to [image].
     */
    private fun StringBuilder.appendImage(image: Fb2ImageRef) {
        // Uses the xlink prefix that toXml declares on the root element.
        append("""<image xlink:href="${image.href.attribute()}"""")
        image.alt.nonBlankOrNull()?.let { append(""" alt="${it.attribute()}"""") }
        append("/>")
    }

    /**
        Appends one [tagName] element for each non-blank value.
     */
    private fun StringBuilder.appendRepeated(tagName: String, values: List<String>) {
        values.forEach { value -> if (value.isNotBlank()) appendElement(tagName, value) }
    }

    /**
        Appends a [tagName] element containing the escaped [value].
     */
    private fun StringBuilder.appendElement(tagName: String, value: String) {
        // tagName is written unescaped; every caller passes a literal.
        append('<').append(tagName).append('>')
        append(escapeText(value))
        append("</").append(tagName).append('>')
    }

    /**
        Escapes [value] for use as element text.
     */
    private fun escapeText(value: String): String = buildString(value.length) {
        // Only &, < and > are replaced; quotes need no escaping in element text.
        value.forEach { ch ->
            when (ch) {
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '>' -> append("&gt;")
                else -> append(ch)
            }
        }
    }

    /**
        Escapes this string for use inside a quoted attribute value.
     */
    private fun String.attribute(): String = buildString(length) {
        // Both quote styles are escaped, so the value fits inside the double quotes every caller
        // writes; '>' is left as is.
        this@attribute.forEach { ch ->
            when (ch) {
                '"' -> append("&quot;")
                '&' -> append("&amp;")
                '<' -> append("&lt;")
                '\'' -> append("&apos;")
                else -> append(ch)
            }
        }
    }
}
