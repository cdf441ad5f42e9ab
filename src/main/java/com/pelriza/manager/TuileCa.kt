/*
 * Builds the revenue tile, hiding amounts while caMasque is true and comparing with a only when
 * caComparable(a) allows.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlin.math.max

@Composable
fun TuileCa(md: Modifier, c: Int, modele: StatsModele, caMasque: MutableState<Boolean>, a: ServiceStat, detail: MutableState<String?>) {
    // Daily average uses integer division by the days with known caCentimes, at least 1: 90000
    // over 3 such days gives 30000.
    Tuile(md, "ca", "Chiffre d'affaires", if (caMasque.value) "•••• €" else euros(c), "par jour : " + if (caMasque.value) "•••• €" else euros(c / max(1, modele.jours.count { it.total.caCentimes != null })), { Delta(c.toDouble(), if (caComparable(a)) a.caCentimes?.toDouble() else null) }) { detail.value = it }
}
