/*
 * Builds the full-screen form, as a composable lambda, for creating or editing a task: its text,
 * one day, a part of the day and an optional photo. All input lives in MutableState holders passed
 * in by the caller, so the form only reads and writes them and recomposes when they change. The
 * caller also supplies the camera or gallery action that fills the new-photo bytes. Tapping
 * Valider goes through submitEdition, which hands the trimmed text, day, period and a photo value
 * to valider and then closes the form.
 */
package com.pelriza.manager

import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Returns the content instead of drawing it, so the caller decides where the screen is shown.
 * Nothing is remembered inside, and every value that must survive recomposition comes in as a
 * state. photoActuelle is the photo already stored for the task and is never modified here;
 * nouvelleState and retireeState record a replacement or a removal on top of it until submission.
 */
internal fun editionTache(
    fermer: () -> Unit,
    titre: String,
    valider: (texte: String, jour: String, periode: String, nouvellePhoto: String?) -> Unit,
    texteState: MutableState<String>,
    jourState: MutableState<String>,
    periodeState: MutableState<String>,
    nouvelleState: MutableState<ByteArray?>,
    retireeState: MutableState<Boolean>,
    photoActuelle: String?,
    calendrierState: MutableState<Boolean>,
    prendre: (galerie: Boolean) -> Unit,
): @Composable () -> Unit = {
    Column(modifier = Modifier.fillMaxSize().background(KP.fond).systemBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Cancel only calls fermer, so the edits stay in the caller's states and nothing
            // reaches valider.
            TextButton(fermer) { Text("Annuler") }
            Text(titre, Modifier.weight(1.0f), fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            // Disabled while the text is empty or only whitespace, so valider never receives a
            // blank text; submitEdition trims it as well.
            TextButton(
                onClick = { submitEdition(valider, fermer, texteState, jourState, periodeState, nouvelleState, retireeState) },
                enabled = texteState.value.isNotBlank()
            ) { Text("Valider") }
        }
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Etape(1, "Quelle t\u00e2che ?")
            ChampKP(texteState.value, { texteState.value = it }, "Ex : nettoyer la hotte", Modifier, 2)
            Etape(2, "Pour quel jour ?")
            // Aujourd'hui et les six jours suivants
            val list = (0 until 7).map { decalage ->
                Calendar.getInstance().apply { add(Calendar.DATE, decalage) }.time
            }
            // The seven dates are rebuilt from the current clock on every recomposition, with
            // index 0 being today, so the row shifts by itself after midnight. Each date also
            // carries the current time of day, but only its formatted day is compared or shown.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A tile is highlighted when jourState equals isoDe of its date, and tapping
                // stores that same isoDe value, so selection and display use one format. Example:
                // on a Monday the first two tiles read Auj. and Dem., and the third shows
                // Wednesday's abbreviated French weekday, capitalised.
                list.forEachIndexed { index, nextDate ->
                    val zAreEqual = jourState.value == isoDe(nextDate)
                    Column(
                        modifier = Modifier.size(66.dp, 82.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (zAreEqual) Palette.bleu else KP.carte)
                            .clickable { jourState.value = isoDe(nextDate) },
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            when (index) {
                                0 -> "Auj."
                                1 -> "Dem."
                                else -> SimpleDateFormat("EEE", Locale.FRANCE).format(nextDate).replaceFirstChar { it.uppercase() }
                            },
                            color = if (zAreEqual) Color.White else KP.gris,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // Day of month without a leading zero, then the short month name, both in
                        // French so they match the weekday line above.
                        Text(
                            SimpleDateFormat("d", Locale.FRANCE).format(nextDate),
                            color = if (zAreEqual) Color.White else KP.texte,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            SimpleDateFormat("MMM", Locale.FRANCE).format(nextDate),
                            color = if (zAreEqual) Color.White.copy(alpha = 0.85f) else KP.gris,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // Vrai quand le jour choisi ne fait pas partie des sept jours proposés
            val z2 = list.none { isoDe(it) == jourState.value }
            // z2 is true when the chosen day is none of the seven tiles, for example a day three
            // weeks ahead picked in the calendar. This row is then tinted and shows jourLong of
            // that day instead of choisir. Tapping only sets calendrierState, so the picker and
            // the write to jourState are left to the caller.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (z2) Palette.bleu.copy(alpha = 0.15f) else KP.carte)
                    .clickable { calendrierState.value = true }
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.CalendarMonth, null, tint = Palette.bleu)
                Text("Autre date", Modifier.weight(1.0f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(if (z2) jourLong(jourState.value) else "choisir", color = Palette.bleu, fontSize = 15.sp)
            }
            Etape(3, "\u00c0 quel moment ?")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each option pairs a label and an icon with the value stored in periodeState: an
                // empty string for the whole day, midi or soir. Selection is an exact string
                // match, so a stored value outside these three highlights no tile.
                listOf(
                    Triple("Toute la journ\u00e9e", Icons.Filled.WbSunny, ""),
                    Triple("Midi", Icons.Filled.Restaurant, "midi"),
                    Triple("Soir", Icons.Filled.DarkMode, "soir")
                ).forEach { (str3, vector, str4) ->
                    val zAreEqual2 = periodeState.value == str4
                    Column(
                        modifier = Modifier.weight(1.0f)
                            .heightIn(min = 64.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (zAreEqual2) Palette.bleu else KP.carte)
                            .clickable { periodeState.value = str4 }
                            .padding(6.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(vector, null, tint = if (zAreEqual2) Color.White else KP.texte)
                        Text(
                            str3,
                            color = if (zAreEqual2) Color.White else KP.texte,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1
                        )
                    }
                }
            }
            Etape(4, "Photo de l'endroit")
            Text(
                "Facultatif. L'\u00e9quipe la verra sur la t\u00e2che pour savoir o\u00f9 c'est. Elle reste pour les prochaines t\u00e2ches du m\u00eame nom.",
                color = KP.gris,
                fontSize = 14.sp
            )
            // The photo block is shown when there is a new photo, or a stored one not marked as
            // removed. Example: no new bytes, a stored photo and retireeState false gives true;
            // after Retirer, retireeState is true and it gives false until new bytes arrive.
            val zNouvelleOf = !(nouvelleState.value == null && (photoActuelle == null || retireeState.value))
            if (zNouvelleOf) {
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(KP.carte)
                ) {
                    // New bytes take precedence over the stored photo, so a fresh capture replaces
                    // the preview before anything is saved.
                    AsyncImage(
                        model = nouvelleState.value ?: photoActuelle,
                        contentDescription = "Photo de l'endroit",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Row(
                        modifier = Modifier.align(Alignment.TopEnd)
                            .padding(8.dp)
                            .clip(RoundedCornerShape(50))
                            .background(Color.Black.copy(alpha = 0.6f))
                            .clickable {
                                // Removing drops any new capture and flags the stored photo, so
                                // the block hides and submitEdition sends the removal value. The
                                // stored photo itself stays untouched until valider runs.
                                nouvelleState.value = null
                                retireeState.value = true
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Filled.Delete, null, Modifier.size(16.dp), tint = Color.White)
                        Text("Retirer", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The camera entry passes false and the gallery entry passes true to prendre. The
                // camera label switches to Reprendre whenever a photo is shown.
                listOf(
                    Triple(if (zNouvelleOf) "Reprendre" else "Prendre une photo", Icons.Filled.PhotoCamera, false),
                    Triple("Galerie", Icons.Filled.PhotoLibrary, true)
                ).forEach { (str5, imageVector, zBooleanValue) ->
                    Row(
                        modifier = Modifier.weight(1.0f)
                            .heightIn(min = 52.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(KP.carte)
                            .clickable { prendre(zBooleanValue) }
                            .padding(horizontal = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(imageVector, null, tint = KP.texte)
                        Text(str5, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    }
                }
            }
        }
    }
}

/**
 * Reads every state at tap time and calls valider before fermer, so the values are captured before
 * the caller closes the form. The photo argument has three outcomes: Base64 of the new bytes when
 * a photo was taken, even if retireeState was set earlier; an empty string when the photo was
 * removed with no replacement; and null when the photo was left as it was.
 */
private fun submitEdition(valider: (String, String, String, String?) -> Unit, fermer: () -> Unit, texteState: MutableState<String>, jourState: MutableState<String>, periodeState: MutableState<String>, nouvelleState: MutableState<ByteArray?>, retireeState: MutableState<Boolean>) {
    val bytes = nouvelleState.value
    // Flag 2 is Android's Base64.NO_WRAP, so the encoded text comes out as a single line with no
    // line breaks.
    valider(texteState.value.trim(),
        jourState.value,
        periodeState.value,
        if (bytes == null) if (retireeState.value) "" else null else Base64.encodeToString(bytes, 2))
    // fermer always runs right after valider; nothing here waits for the save or checks its
    // result.
    fermer()
}
