/*
 * Renders one settings group as a column of rows, each built from a JSON object whose "type" picks
 * the widget and whose "cle" names the value read from rm.valeurs(). When the group is not
 * editable, the whole column is drawn at 55% opacity and a pointer handler consumes every touch,
 * so the rows look and act inert. Time and segment choices launch coroutines in portee that call
 * rm.choixHeure or rm.choixSegment. Switch and counter rows receive portee and rm directly.
 * "horaires" rows open a separate screen through nav instead of editing inline.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Contenu d'un groupe de réglages : grisé et insensible au toucher
// lorsque le groupe n'est pas modifiable.
internal class GroupeReglagesColumnContent(
    private val modifiable: Boolean,
    private val liste: List<JSONObject>,
    private val rm: ReglagesModele,
    private val portee: CoroutineScope,
    private val nav: Nav?,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        val alpha1 = if (modifiable) 1f else 0.55f
        val pointerInput1 = if (modifiable) {
            Modifier
        } else {
            // Keyed on Unit, so the blocking coroutine is started once and kept across
            // recompositions while the group stays locked.
            Modifier.pointerInput(Unit) {
                // Absorbe tous les événements de pointeur
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass runs from parent to child, so changes are consumed
                        // before any row receives them. The loop never exits on its own and ends
                        // only when the modifier leaves composition.
                        awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                    }
                }
            }
        }

        Column(
            modifier = Modifier
                .alpha(alpha1)
                .then(pointerInput1),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            for ((index, item) in liste.withIndex()) {
                // A separator goes before every item except the first, so n items get n-1
                // separators.
                if (index > 0) SeparateurKP(16)
                val cle = item.optString("cle")
                val valeurs1 = rm.valeurs()
                // The when has no else branch, so an unknown or missing type draws nothing but its
                // separator.
                when (item.optString("type")) {
                    "heure" -> {
                        val montrerHeure = remember { mutableStateOf(false) }
                        Rangee(item) {
                            ReglageHeureContent(valeurs1, cle, montrerHeure)
                        }
                        // The time dialog is composed only while the flag is true, and dismissing
                        // it clears the flag.
                        if (montrerHeure.value) {
                            val h = valeurs1.optString(cle)
                            val onDismiss = remember { { montrerHeure.value = false } }
                            // Keyed on portee, rm and cle, so the callback is rebuilt only when
                            // one of them changes. Each pick starts a new coroutine.
                            val onPick = remember<(String) -> Unit>(portee, rm, cle) {
                                { hh ->
                                    portee.launch { rm.choixHeure(cle, hh) }
                                }
                            }
                            ChoixHeure(heure = h, onDismiss = onDismiss, onPick = onPick)
                        }
                    }
                    "booleen" -> Rangee(item) {
                        InterrupteurSlot(valeurs1, cle, portee, rm)()
                    }
                    "entier" -> Rangee(item) {
                        CounterContent(valeurs1, cle, portee, rm, item)
                    }
                    "horaires" -> LigneKP(
                        titre = item.optString("libelle"),
                        sousTitre = resumeHoraires(horairesDe(valeurs1, cle)),
                        icone = Icons.Filled.Schedule,
                        couleur = Palette.bleu,
                        onClick = { nav?.ouvrir("Horaires de service") { HorairesReglageContent(rm, cle) } },
                    )
                    "choix" -> {
                        val options = textes(a(item, "choix"))
                        val actuel = valeurs1.optString(cle)
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(item.optString("libelle"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                            // Libellé affiché avec la première lettre en majuscule
                            val choix = options.map { v ->
                                val lib = if (v.isEmpty()) v
                                else v[0].uppercase() + v.substring(1)
                                v to lib
                            }
                            // The raw value, not the capitalised label, is what reaches
                            // rm.choixSegment.
                            val onPick = remember<(String) -> Unit>(portee, rm, cle) {
                                { v -> portee.launch { rm.choixSegment(cle, v) } }
                            }
                            Segments(options = choix, choisi = actuel, choisir = onPick)
                            val aide = s(item, "aide")
                            // The help text is shown only when s returns a non-null value for
                            // "aide".
                            if (aide != null) Text(aide, color = KP.gris, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }
}
