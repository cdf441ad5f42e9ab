/*
 * Shows a row label that reads "Copié" when the copy state is true, and "Copier" otherwise.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.CopieLabel(copie: MutableState<Boolean>) {
    Text(if (copie.value) "Copié" else "Copier")
}
