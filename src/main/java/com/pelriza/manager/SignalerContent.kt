/*
 * Wraps SignalerView so a navigation screen can render it with rid.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

class SignalerContent(private val rid: String?) {
    @Composable fun Content() { SignalerView(rid!!) }
}
