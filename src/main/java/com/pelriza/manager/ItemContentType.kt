/*
 * Maps a list index to its item's content type through the given lambda.
 */
package com.pelriza.manager

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside items throws.
        val item = items[index]
        return contentType(item)
    }
}
