/*
 * Maps any list index to null after reading the item at that index.
 */
package dj.mono.ui

internal class FolderItemContentType(private val items: List<*>) : (Int) -> Any? {
  // The item is only looked up; every row has the same (null) content type.
  override fun invoke(index: Int): Any? {
    items[index]
    return null
  }
}
