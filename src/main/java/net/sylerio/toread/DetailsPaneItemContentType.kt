package net.sylerio.toread

internal class DetailsPaneItemContentType(
  private val items: List<ChapterEntry>,
) : (Int) -> Any? {
  // All chapter rows share one content type.
  override fun invoke(index: Int): Any? {
    // An out-of-range index throws here before the shared null type is returned.
    items[index]
    return null
  }
}
