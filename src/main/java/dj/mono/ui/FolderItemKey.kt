/*
 * Turns an index into a key from the index and its item.
 */
package dj.mono.ui

internal class FolderItemKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
