/*
 * Adapts a per-item content-type function to an index-based lookup over items, like the key
 * adapter.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

// Maps a lazy list index to the content type of the item at that index
private class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * contentType receives the item, never the index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
