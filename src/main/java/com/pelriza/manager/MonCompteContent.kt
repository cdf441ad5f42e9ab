/*
 * Holds the logout callback and renders MonCompteView with it.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable

class MonCompteContent(private val quandDeconnecte: () -> Unit) {
    @Composable fun Content() { MonCompteView(quandDeconnecte) }
}
