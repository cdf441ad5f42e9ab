/*
 * Shows a padded three-option selector as a lazy list item; it reads the current view key from a
 * shared MutableState and writes the chosen value back, so composables that read that state
 * recompose.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MenageViewItem(private val vueDelegate: MutableState<String>) {
    // Segmented selector that switches the view shown by MenageView.
    @Composable
    fun LazyItemScope.Content() {
        Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The lambda stores whatever Segments reports straight into vueDelegate.value, without
            // checking it.
            Segments(
                listOf("semaine" to "Semaine", "historique" to "Historique", "bilan" to "Bilan"),
                vueDelegate.value,
                { vueDelegate.value = it }
            )
        }
    }
}
