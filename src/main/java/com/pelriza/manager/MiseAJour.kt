/*
 * Shows a tappable banner when the server reports a newer build than the installed one. The
 * installed version code is read once; a coroutine then polls Api.brut every three hours and
 * stores the server's JSON in state whenever its versionCode is higher, which recomposes the
 * banner into view. Tapping the banner opens the JSON's url, while "Plus tard" hides it through a
 * second remembered flag.
 */
package com.pelriza.manager

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

// =============================================================
// MISE À JOUR — l'appli vérifie si une version plus récente
// existe (via le serveur) et propose de la télécharger.
// Un appui ouvre le lien de téléchargement.
// =============================================================

@Composable
fun BandeauMiseAJour() {
    val contexte = LocalContext.current
    // If getPackageInfo throws, Long.MAX_VALUE means no remote versionCode can be greater, so the
    // banner never appears.
    val versionActuelle = remember {
        try {
            contexte.packageManager.getPackageInfo(contexte.packageName, 0).longVersionCode
        } catch (e: Exception) { Long.MAX_VALUE } // en cas d'erreur, n'affiche rien
    }
    // Stays null until a newer version is seen, and nothing here sets it back to null.
    var maj = remember { mutableStateOf<JSONObject?>(null) }
    var ferme = remember { mutableStateOf(false) }

    // Vérifie une fois au lancement, puis toutes les 3 h
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val corps = Api.brut("api/android-version")
                val json = JSONObject(corps)
                // optLong yields 0 when the key is missing or not numeric, so such a reply never
                // counts as newer.
                val distante = json.optLong("versionCode")
                if (distante > versionActuelle) maj.value = json
            } catch (e: Exception) { /* silencieux si pas de réseau */ }
            // 3 × 3,600,000 ms = 10,800,000 ms, three hours; LaunchedEffect cancels this loop when
            // the banner leaves composition.
            delay(3 * 3_600_000L)
        }
    }

    // Nothing is drawn until an update is found, but the polling effect above is already launched
    // and keeps running.
    val info = maj.value ?: return
    if (ferme.value) return

    Row(modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 12.dp, vertical = 6.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(Palette.bleu)
        .clickable {
            contexte.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(info.optString("url")))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text all leftover width, so "Plus tard" keeps its own size at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text("Nouvelle version ${info.optString("versionName")} disponible",
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text("Touche pour la télécharger, puis ouvre le fichier pour l'installer.",
                color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
        }
        // This inner clickable takes the tap, so dismissing does not also open the download link.
        Text("Plus tard", modifier = Modifier
            .clickable { ferme.value = true }.padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
