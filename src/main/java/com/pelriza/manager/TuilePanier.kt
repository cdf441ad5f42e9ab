/*
 * Builds the average-basket tile with no subtitle and a Delta of p against pan(a); tapping stores
 * the callback value in detail.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
fun TuilePanier(md: Modifier, p: Double, a: ServiceStat, detail: MutableState<String?>) {
    Tuile(md, "panier", "Panier moyen", panier(p), null, { Delta(p, pan(a)) }) { detail.value = it }
}
