/*
 * A content-type function that returns null for every item.
 */
package com.pelriza.manager

private object MessagesViewNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
