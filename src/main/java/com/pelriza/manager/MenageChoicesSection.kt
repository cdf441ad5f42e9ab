/*
 * Lists the optional chores in auChoix as tappable rows; tapping a row asks envoyer to add that
 * chore to today's list under the day auj. Content reads only each JSONObject's text and minutes.
 * The shared mutable states are passed through to envoyer unchanged.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MenageChoicesSection(
    private val auChoix: List<JSONObject>,
    private val portee: CoroutineScope,
    private val url: String,
    private val auj: String,
    private val taches: MutableState<List<JSONObject>>,
    private val choix: MutableState<List<JSONObject>>,
    private val equipe: MutableState<List<String>>,
    private val photoObligatoire: MutableState<Boolean>,
    private val message: MutableState<String?>,
    private val echecs: MutableState<Int>
) {
    @Composable
    fun ColumnScope.Content() {
                            auChoix.forEachIndexed { i, c ->
                                if (i > 0) SeparateurKP(marge = 60)
                                // A null text lookup leaves the row title blank.
                                val t = s(c, "texte") ?: ""
                                // optInt gives 0 when minutes is absent or not a number, so such a
                                // row shows only the tap hint; 15 gives "≈ 15 min · touche pour la
                                // prendre aujourd'hui".
                                val mn = c.optInt("minutes")
                                LigneKP(
                                    titre = t,
                                    sousTitre = (if (mn > 0) "≈ $mn min · " else "") + "touche pour la prendre aujourd'hui",
                                    icone = Icons.Filled.AddCircle, couleur = Palette.bleu,
                                    false,
                                    onClick = {
                                        envoyer(portee, url, taches, choix, equipe, photoObligatoire, message, echecs,
                                            "menage/add", mapOf("text" to s(c, "texte"), "day" to auj, "period" to "", "from" to "Ménage du jour"))
                                    }
                                )
                            }
    }
}
