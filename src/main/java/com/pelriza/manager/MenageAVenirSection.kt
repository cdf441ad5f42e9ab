/*
 * Renders the upcoming tasks that fall on one chosen day as a list of rows. The constructor takes
 * the full upcoming list, the chosen day and the shared Compose state holders. invoke keeps each
 * task whose menageViewJour value equals jour and hands it to menageViewLigne along with the same
 * state objects, so every row reads and writes shared state. SeparateurKP is placed only between
 * rows.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MenageAVenirSection(
    private val aVenir: List<JSONObject>,
    private val jour: String,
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
    /**
     * This runs on every recomposition. The local list shadows the property, but its initializer
     * still reads the constructor list, which stays untouched.
     */
    @Composable
    fun invoke(section: ColumnScope) {
        // Only the upcoming tasks that fall on the selected day
        val aVenir = aVenir.filter { menageViewJour(it) == jour }
        // A separator goes only before rows after the first, so three matching tasks give two
        // separators and an empty filtered list draws nothing.
        aVenir.forEachIndexed { i, tache ->
            if (i > 0) SeparateurKP(60)
            // The arguments are positional, so their order must match menageViewLigne's
            // parameters. Only the last one, the task itself, differs between calls.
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
