package com.pelriza.manager

import androidx.compose.ui.graphics.Color
import org.json.JSONObject

/**
 * Defaults describe an idle chrono: a dash, zero minutes, no fill and no alert.
 */
data class EtatChrono(
    val occupe: Boolean = false,
    val valeur: String = "—",
    val titre: String = "",
    val verdict: String = "",
    val sous: String = "",
    val minutes: Double = 0.0,
    val couleur: Color = Inox.ok,
    val remplissage: Float = 0f,
    val alerte: Int = 0,
    val ouvertureImminente: Boolean = false,
)

/**
 * L'état du chrono d'attente d'après les données de l'écran : pendant le coup de feu, l'attente de la
 * 1re commande en cours (prolongée depuis le dernier relevé, au plus 8 s, comme AttenteView), sa couleur
 * et sa jauge vers l'objectif ; sinon la moyenne du dernier service.
 */
fun etatChrono(
    d: JSONObject?, luA: Double, decalage: Double, objectif: Double, orange: Double, maintenantMs: Double,
): EtatChrono {
    val ng = d?.o("ng") ?: return EtatChrono()
    val fenetre = ng.o("window")
    val avenir = fenetre?.s("state") == "upcoming"
    // Ouverture dans les 10 minutes, à l'heure du serveur.
    val imminente = avenir && isoMs(fenetre?.s("start"))?.let { it - (maintenantMs + decalage) in 0.0..600_000.0 } == true
    fun couleur(m: Double) = when { m >= objectif -> Inox.rouge; m >= orange -> Inox.orange; else -> Inox.ok }
    if (ng.b("inRush") != true) {
        val moyenne = ng.o("rushSummary")?.d("avgMin")
        return EtatChrono(
            valeur = moyenne?.let { minutesSecondes(it) } ?: "—", titre = "Moyenne du dernier service",
            sous = if (avenir) "Service à venir" else "Service terminé", minutes = moyenne ?: 0.0,
            couleur = moyenne?.let { couleur(it) } ?: Inox.pale, ouvertureImminente = imminente,
        )
    }
    val enCours = ng.i("ordersInProgress") ?: 0
    val min = if (enCours == 0) 0.0
        else (ng.d("firstOrderWaitMin") ?: 0.0) + ((maintenantMs - luA) / 1000).coerceIn(0.0, 8.0) / 60
    return EtatChrono(
        occupe = enCours > 0, valeur = minutesSecondes(min), titre = "Attente 1ère commande",
        verdict = when { min >= objectif -> "Trop long"; min >= orange -> "Ça monte"; else -> "Dans les temps" },
        sous = "Service en cours", minutes = min, couleur = couleur(min),
        remplissage = (min / objectif).toFloat().coerceIn(0f, 1f),
        alerte = when { min >= objectif -> 2; min >= orange -> 1; else -> 0 }, ouvertureImminente = imminente,
    )
}
