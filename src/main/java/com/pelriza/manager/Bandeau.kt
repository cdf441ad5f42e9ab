/*
 * Keeps the banner's state in Compose snapshot state, so composables that read it recompose when
 * montrer sets the text, flag and expiry together.
 */
package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** État de la bannière (petit message qui disparaît seul). */
class Bandeau {
    var texte: String? by mutableStateOf(null)
    var bon by mutableStateOf(true)
    /**
     * Deadline in epoch milliseconds, and 0 until the first call to montrer.
     */
    var jusqua by mutableLongStateOf(0L)

    fun montrer(t: String, ok: Boolean = true, ms: Long = 6000L) {
        texte = t; bon = ok; jusqua = System.currentTimeMillis() + ms
    }
}
