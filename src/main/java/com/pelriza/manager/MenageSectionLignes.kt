/*
 * Lists the items of mois whose menageViewJour equals j, in mois order, drawing each through
 * menageViewLigne.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Every parameter except mois and j is only forwarded to menageViewLigne; the filter runs again on
 * each recomposition.
 */
@Composable
fun ColumnScope.MenageSectionLignes(
    mois: MutableState<List<JSONObject>>,
    j: String,
    auj: String,
    menuPour: MutableState<JSONObject?>,
    prendre: (Boolean) -> Unit,
    portee: CoroutineScope,
    url: String,
    photoObligatoire: MutableState<Boolean>,
    photoPour: MutableState<JSONObject?>,
    prenom: MutableState<String>,
    taches: MutableState<List<JSONObject>>,
    choix: MutableState<List<JSONObject>>,
    equipe: MutableState<List<String>>,
    message: MutableState<String?>,
    echecs: MutableState<Int>,
    valideur: Boolean,
    lieuDe: MutableState<JSONObject?>,
    photosDe: MutableState<JSONObject?>,
) {
    // Lignes du jour j
    mois.value.filter { menageViewJour(it) == j }.forEachIndexed { i, item ->
        if (i > 0) SeparateurKP(60)
        // Each call gets the same shared state; with the separator skipped for index 0, three
        // items give two separators.
        menageViewLigne(auj, menuPour, prendre, portee, url, photoObligatoire, photoPour, prenom, taches, choix,
            equipe, message, echecs, valideur, lieuDe, photosDe, item, true)
    }
}
