/*
 * Draws the emergency controls: a banner that hides itself once its deadline passes, and a
 * press-and-hold alarm button that opens a two-step dialog choosing who calls and why, then sends
 * the call through Api.tabletteEnvoyer. The button's colour and labels come from the server state
 * object etat (its urgence and urgenceVue entries) combined with a local send time, so a call
 * shows as in progress before the server knows of it. Sending results and acknowledgements are
 * reported through the Bandeau passed in, the same type BandeauVue renders.
 */
package com.pelriza.manager

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Bandeau affiché jusqu'à son échéance ; un clic le masque. */
@Composable
fun BandeauVue(bandeau: Bandeau) {
    // Rafraîchit la visibilité à l'échéance.
    val maintenant = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on the deadline, so a new jusqua restarts the loop. Writing the clock into state every
    // 500 ms forces recomposition, so the banner disappears at most about half a second after its
    // deadline; the write after the loop covers a deadline already past when the effect starts,
    // where the loop body never runs.
    LaunchedEffect(bandeau.jusqua) {
        while (System.currentTimeMillis() < bandeau.jusqua) {
            kotlinx.coroutines.delay(500)
            maintenant.longValue = System.currentTimeMillis()
        }
        maintenant.longValue = System.currentTimeMillis()
    }
    val t = bandeau.texte ?: return
    // After a click jusqua is 0, so any clock value passes this test and the banner is hidden at
    // the next recomposition.
    if (maintenant.longValue >= bandeau.jusqua) return
    Text(
        t,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (bandeau.bon) Color(0xFF1E7A3C) else Palette.rouge)
            .clickable { bandeau.jusqua = 0L }
            .padding(14.dp),
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
    )
}

/**
 * Reasons offered at the second dialog step; the chosen one is sent as motif.
 */
private val MOTIFS = listOf(
    "Besoin de renfort en cuisine",
    "Trop de commandes (rush)",
    "Problème avec un client",
    "Panne / matériel",
    "Autre urgence",
)

/**
 * Turns a millisecond timestamp, read as a Double from the JSON state, into 24-hour hours:minutes
 * in the device's default time zone; fractional milliseconds are truncated.
 */
private fun hhmm(ms: Double): String =
    java.text.SimpleDateFormat("HH:mm", java.util.Locale.FRANCE).format(java.util.Date(ms.toLong()))

/**
 * Bouton d'urgence : maintenir 2 secondes ouvre le choix de qui appelle et
 * pourquoi. `plein` = gros bouton (hauteur min. 112 dp) ; `ligne` = icône +
 * libellé sur une ligne.
 */
@Composable
fun BoutonUrgence(
    url: String,
    etat: org.json.JSONObject?,
    bandeau: Bandeau,
    plein: Boolean = false,
    ligne: Boolean = false,
    apres: () -> Unit,
) {
    // ouvert shows the dialog, appui is true while a finger is down, and pret becomes true once
    // the 2-second hold has elapsed and releasing will open the dialog.
    val ouvert = remember { mutableStateOf(false) }
    val appui = remember { mutableStateOf(false) }
    val pret = remember { mutableStateOf(false) }
    // Date locale du dernier appel envoyé (0 = aucun)
    val envoiLe = remember { mutableLongStateOf(0L) }
    // Tied to this composable: leaving the composition cancels a send still in flight, so neither
    // banner nor apres runs for it.
    val scope = rememberCoroutineScope()

    val urgence = etat?.o("urgence")
    val vu = etat?.o("urgenceVue")
    // En cours : appel connu du serveur, ou envoyé d'ici il y a moins de 20 s
    val enCours = urgence != null || (envoiLe.longValue > 0L && System.currentTimeMillis() - envoiLe.longValue < 20_000)
    // Green "seen" needs an acknowledgement and no call in progress; while a call is pending an
    // older acknowledgement is ignored.
    val dejaVu = !enCours && vu != null

    // Bandeau « X a vu l'appel » à chaque nouvel accusé, sauf au premier
    // affichage d'un accusé vieux de plus d'une minute.
    val vuDeja = remember { mutableStateOf<Double?>(null) }
    val vuAt = vu?.d("at")
    // Keyed on the acknowledgement time, so it runs once per new urgenceVue.at. Example: the
    // screen opens with an acknowledgement 5 minutes old; vuDeja is null and the age exceeds 60
    // 000 ms, so no banner, but vuDeja records it, and any later acknowledgement then shows the
    // banner whatever its age.
    LaunchedEffect(vuAt) {
        if (vu != null && vuAt != null) {
            val fraiche = vuDeja.value != null || System.currentTimeMillis() - vuAt < 60_000
            if (fraiche) {
                val par = vu.s("par") ?: "Quelqu'un"
                bandeau.montrer("$par a vu l'appel d'urgence", true, 10_000)
            }
            vuDeja.value = vuAt
        }
    }

    val pulse = rememberInfiniteTransition(label = "urg")
    val alpha by pulse.animateFloat(
        1f, 0.45f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "a",
    )

    // alpha is read only in the in-progress branch, so the composable recomposes every animation
    // frame during a call, which also lets the 20-second local window expire on screen. Otherwise:
    // seen green, bright red once the hold is ready, dark red while pressed, default red.
    val fond = if (enCours) Palette.rouge.copy(alpha = alpha)
        else if (dejaVu) Color(0xFF1E7A3C)
        else if (pret.value) Color(0xFFFF2D20)
        else if (appui.value) Color(0xFF8E1E17)
        else Color(0xFFB3261E)

    Column(
        Modifier
            .then(if (plein) Modifier.fillMaxSize().heightIn(min = 112.dp) else Modifier)
            .clip(RoundedCornerShape(if (plein) 18.dp else 14.dp))
            .background(fond)
            .pointerInput(enCours) {
                // pointerInput is keyed on enCours so this handler restarts with the current
                // value. withTimeoutOrNull yields the release result (true or false) if the finger
                // lifts or the gesture is cancelled within 2 s, which aborts, and null after 2 s
                // of holding; the second tryAwaitRelease is false when the gesture is cancelled,
                // for example by sliding off, so the dialog opens only on a real release.
                detectTapGestures(
                    onPress = {
                        if (enCours) return@detectTapGestures
                        appui.value = true; pret.value = false
                        // Relâché avant 2 s : rien n'est déclenché.
                        val tenu = withTimeoutOrNull(2_000) { tryAwaitRelease() }
                        if (tenu != null) { appui.value = false; pret.value = false; return@detectTapGestures }
                        pret.value = true
                        if (tryAwaitRelease()) ouvert.value = true
                        appui.value = false; pret.value = false
                    },
                )
            }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Compact variant: one short label, with no time or caller details.
        if (ligne) {
            // Icône + texte sur une ligne
            val libelle = when {
                enCours -> "Appel en cours"
                dejaVu -> "Appel vu"
                pret.value -> "Relâche"
                appui.value -> "Maintiens…"
                else -> "Urgence"
            }
            Row(
                modifier = Modifier.heightIn(min = 36.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(Icons.Filled.Campaign, null, Modifier.size(20.dp), tint = Color.White)
                Spacer(Modifier.width(8.dp))
                Text(libelle, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 1)
            }
        } else {
            Text(
                when {
                    enCours -> "APPEL EN COURS…"
                    dejaVu -> "APPEL VU"
                    else -> "Appel d'urgence"
                },
                color = Color.White,
                fontSize = if (plein) 20.sp else 16.sp,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.Center,
            )
            // While in progress, the caller name comes from the server record; during the
            // local-only window urgence is still null, so a reassuring line is shown instead.
            // Example: nom "X" and an at of 14:05 give "X a appelé · 14:05".
            val s2 = when {
                enCours -> "${urgence?.s("nom")?.plus(" a appelé") ?: "on vient t'aider"}${
                    urgence?.d("at")?.let { " · " + hhmm(it) } ?: ""}"
                // dejaVu is only true when vu is non-null, so the !! cannot throw here.
                dejaVu -> "${vu!!.s("par") ?: "Quelqu'un"} a vu l'appel · ${vu.d("at")?.let { hhmm(it) } ?: ""}"
                pret.value -> "relâche maintenant"
                else -> "maintenir 2 secondes"
            }
            Text(s2, color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp)
        }
    }

    // qui is remembered inside this condition, so it is dropped when the dialog closes and every
    // opening starts again at the who step.
    if (ouvert.value) {
        val qui = remember { mutableStateOf<String?>(null) }   // 1er clic = qui
        // Team names from the equipe array of etat, blanks removed, re-read on each recomposition.
        val equipe = etat?.a("equipe").textes().filter { it.isNotBlank() }
        Dialog(onDismissRequest = { ouvert.value = false }) {
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(KP.carte)
                    .padding(20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Appel d'urgence",
                    color = Palette.rouge,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    if (qui.value == null) "Qui appelle ?"
                    else "${qui.value} — pourquoi ?",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                // First step lists team names, or a single fallback entry when none remain; second
                // step lists MOTIFS.
                val choix = if (qui.value == null) {
                    if (equipe.isEmpty()) listOf("L'équipe") else equipe
                } else MOTIFS
                for (c in choix) {
                    Text(
                        c,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .background(KP.actifFond)
                            .clickable {
                                // One handler serves both steps: with no caller yet the click only
                                // records c as the caller; otherwise c is the reason and the call
                                // is sent with the stored caller.
                                val q = qui.value
                                if (q == null) { qui.value = c ; return@clickable }
                                ouvert.value = false
                                // Optimiste : l'appel compte comme en cours tout de suite,
                                // sans attendre le serveur.
                                envoiLe.longValue = System.currentTimeMillis()
                                bandeau.montrer("Envoi de l'appel…", true, 4_000)
                                // On success envoiLe is set again to the confirmation time,
                                // restarting the 20-second window, before apres runs; any
                                // Exception resets it to 0 so the button drops its in-progress
                                // look unless the server state reports a call.
                                scope.launch {
                                    try {
                                        Api.tabletteEnvoyer(
                                            url, "urgence",
                                            mapOf("nom" to q, "motif" to c),
                                        )
                                        envoiLe.longValue = System.currentTimeMillis()
                                        bandeau.montrer(
                                            "Appel envoyé — on vient t'aider", true, 6_000,
                                        )
                                        apres()
                                    } catch (e: Exception) {
                                        // Échec : l'appel ne compte plus comme en cours.
                                        envoiLe.longValue = 0
                                        bandeau.montrer(
                                            "Appel PAS envoyé — appelle directement", false, 9_000,
                                        )
                                    }
                                }
                            }
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Back appears only at the reason step and returns to the who step; Cancel closes
                // the dialog without sending.
                Row {
                    if (qui.value != null) {
                        TextButton(onClick = { qui.value = null }) { Text("Retour") }
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { ouvert.value = false }) { Text("Annuler") }
                }
            }
        }
    }
}
