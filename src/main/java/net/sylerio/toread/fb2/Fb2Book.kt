/*
 * Holds a parsed FB2 book as immutable data: title info, document info, body content and the
 * embedded binaries that image references point at.
 */
package net.sylerio.toread.fb2

data class Fb2Book(
    val title: String,
    val authors: List<Fb2Author> = emptyList(),
    val language: String? = null,
    val sourceLanguage: String? = null,
    val genres: List<String> = emptyList(),
    val annotation: String? = null,
    val keywords: String? = null,
    val date: String? = null,
    val translators: List<Fb2Author> = emptyList(),
    val sequences: List<Fb2Sequence> = emptyList(),
    val coverImages: List<Fb2ImageRef> = emptyList(),
    val documentInfo: Fb2DocumentInfo = Fb2DocumentInfo(),
    val bodyTitle: List<String> = emptyList(),
    val bodyImages: List<Fb2ImageRef> = emptyList(),
    val sections: List<Fb2Section> = emptyList(),
    val binaries: List<Fb2Binary> = emptyList(),
) {
    /**
     * Compares the reference's binaryId, which is the href without a leading '#', with each binary
     * id. The first match wins, and null means no binary has that id.
     */
    fun binaryFor(image: Fb2ImageRef): Fb2Binary? =
        binaries.firstOrNull { it.id == image.binaryId }
}
