/*
 * Invoking the panel composes KomiaView for rid, which must then be non-null.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

class KomiaPanel(
    private val rid: String?
) {
    @Composable
    operator fun invoke() {
        KomiaView(rid!!)
    }
}
