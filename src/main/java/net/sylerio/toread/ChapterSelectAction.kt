/*
 * Binds a fixed chapter index to a selection callback that takes no arguments.
 */
package net.sylerio.toread

internal class ChapterSelectAction(
  private val onChapterSelected: (Int) -> Unit,
  private val index: Int,
) : () -> Unit {
  override fun invoke() {
    onChapterSelected(index)
  }
}
