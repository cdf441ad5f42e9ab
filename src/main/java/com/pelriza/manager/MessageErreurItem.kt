/*
 * Lets the error message be emitted as an item of a lazy list.
 */
package com.pelriza.manager

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MessageErreurItem(message: String) {
    MessageErreur(message)
}
