/*
 * Adapts a per-item key function to index-based lookup by reading items[index] first.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

// Maps a lazy list index to the key of the item at that index
private class ItemKeyAtIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
