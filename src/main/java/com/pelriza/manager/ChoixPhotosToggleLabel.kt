/*
 * Labels the select-all toggle from the chosen count.
 */
package com.pelriza.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Étiquette du bouton bascule Toutes / Aucune.
@Composable
fun ChoixPhotosToggleLabel(elements: List<Triple<String, String, Boolean>>, choisis: MutableState<Set<String>>) {
    // When the counts match, even 0 and 0 for an empty list, it shows "Aucune".
    Text(if (choisis.value.size == elements.size) "Aucune" else "Toutes")
}
