/*
 * Maps a list index to its item's key through the key lambda; an index out of range throws.
 */
package com.pelriza.manager

private class ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
