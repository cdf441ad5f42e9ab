/*
 * Renders the completed tasks as rows in the order given, with no day filtering, unlike the
 * upcoming section. Each row is drawn by menageViewLigne with the same shared state holders, so a
 * row that writes to one of them changes state that every other row also reads.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MenageFaitesSection(
    private val faites: List<JSONObject>,
    private val aujourdhui: String,
    private val menuPour: MutableState<JSONObject?>,
    private val prendre: (Boolean) -> Unit,
    private val portee: CoroutineScope,
    private val url: String,
    private val photoObligatoire: MutableState<Boolean>,
    private val photoPour: MutableState<JSONObject?>,
    private val prenom: MutableState<String>,
    private val taches: MutableState<List<JSONObject>>,
    private val choix: MutableState<List<JSONObject>>,
    private val equipe: MutableState<List<String>>,
    private val message: MutableState<String?>,
    private val echecs: MutableState<Int>,
    private val valideur: Boolean,
    private val lieuDe: MutableState<JSONObject?>,
    private val photosDe: MutableState<JSONObject?>
) {
    @Composable
    fun invoke(section: ColumnScope) {
        // Separators appear only between rows, so two tasks give one separator and an empty list
        // draws nothing.
        faites.forEachIndexed { i, tache ->
            if (i > 0) SeparateurKP(60)
            // The argument list is identical to the upcoming section's, so both kinds of row come
            // from one function with the same shared state.
            menageViewLigne(
                aujourdhui,
                menuPour,
                prendre,
                portee,
                url,
                photoObligatoire,
                photoPour,
                prenom,
                taches,
                choix,
                equipe,
                message,
                echecs,
                valideur,
                lieuDe,
                photosDe,
                tache
            )
        }
    }
}
