/*
 * Looks up the item at an index and returns its key; an out-of-range index throws.
 */
package com.dorrabex.app.ui.notifications

class IndexedItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
