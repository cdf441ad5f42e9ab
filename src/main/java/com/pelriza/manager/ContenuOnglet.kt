/*
 * Chooses the tablet screen from the string held in onglet and wires each view's callbacks back
 * into the caller's shared state. Tab links write onglet, the emergency button bumps relire after
 * acting, and closing the review reminder records which departure was dismissed.
 */
package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Affiche la vue de l'onglet courant de la tablette. En cuisine, l'attente n'a
// ni bouton d'urgence, ni ménage d'accueil, ni accès aux avis.
@Composable
internal fun ContenuOnglet(
    urlAttente: String?, url: String, rid: String?, cuisine: Boolean, rappelVisible: Boolean,
    r: JSONObject, onglet: MutableState<String>, bandeau: Bandeau, donnees: MutableState<JSONObject?>,
    relire: MutableIntState, departNoms: String, departAt: Double?,
    avisOuvert: MutableState<Boolean>, rappelFerme: MutableState<String?>,
) {
    // Any value not listed renders nothing. The "attente" branch requires a non-null rid, since
    // the non-null assertion throws otherwise.
    when (onglet.value) {
        "attente" -> AttenteView(
            urlAttente ?: url, rid!!,
            if (cuisine) null else ({ onglet.value = "avis" }), tablette = true,
            urgence = if (cuisine) null else {
                { BoutonUrgence(url, donnees.value, bandeau, true,
                    apres = { relire.intValue++ })
                }
            },
            menage = if (cuisine) null else {
                { MenageAccueilTablette(donnees.value?.jsonArray("menage").objets(),
                    { onglet.value = "menage" }) }
            },
            rappel = if (rappelVisible) {
                {
                    // On close, departAt is saved as a string both in prefs under
                    // "rappelAvisFerme" and in rappelFerme. If departAt is null, nothing is saved
                    // and rappelFerme keeps its value.
                    RappelAvis(
                        departNoms,
                        { avisOuvert.value = true },
                        // mémorise le départ dont le rappel a été fermé
                        { departAt?.let { Api.prefs.edit().putString("rappelAvisFerme", it.toString()).apply(); rappelFerme.value = it.toString() } },
                    )
                }
            } else null,
        )
        "pertes" -> PertesView(r.optString("id"))
        "msg" -> MessagesView(url, manager = false)
        "rup" -> RupturesView(url, equipier = true, reduit = true)
        "avis" -> AvisView(urlAttente ?: url, tablette = true)
        "menage" -> MenageView(url, avec = true)
    }
}
