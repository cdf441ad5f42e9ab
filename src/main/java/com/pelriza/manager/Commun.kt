package com.pelriza.manager

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDateTime
import org.json.JSONObject

/** Tablette ou écran large : rail latéral à la place de la barre du bas. */
@Composable
fun grandEcran(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

/** Rail des onglets sur grand écran, comme BarreBas mais en colonne. */
@Composable
fun RailLateral(onglets: List<OngletDef>, actif: String, choisir: (String) -> Unit) {
    Column(
        Modifier.width(96.dp).fillMaxHeight().background(KP.fond).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        for (onglet in onglets) {
            val estActif = onglet.id == actif
            Column(
                Modifier.fillMaxWidth().heightIn(min = 64.dp).clip(RoundedCornerShape(14.dp))
                    .background(if (estActif) KP.actifFond else KP.fond)
                    .clickable { choisir(onglet.id) }.padding(vertical = 8.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(onglet.icone, contentDescription = null, modifier = Modifier.size(24.dp),
                    tint = if (estActif) KP.texte else KP.gris)
                Text(onglet.titre, color = if (estActif) KP.texte else KP.gris, fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}

/** Restaurants « internes » (les restaurants de la maison) vus dans les réponses du serveur. */
private val restosInternes = mutableSetOf<String>()

/** Retient les restaurants internes d'une réponse portant `restaurants` ; la rend telle quelle. */
internal fun noterInternes(reponse: JSONObject): JSONObject {
    reponse.a("restaurants").objets().forEach { r ->
        r.s("id")?.let { if (r.b("interne") == true) restosInternes.add(it) else restosInternes.remove(it) }
    }
    return reponse
}

/** Restaurant client de l'appli, pas un restaurant interne : sans Réserve ni Pertes. */
fun estClient(rid: String): Boolean = rid !in restosInternes

/** Jour de service (« yyyy-MM-dd ») : la journée bascule à 5 h du matin. */
fun jourService(): String = LocalDateTime.now().minusHours(5).toLocalDate().toString()

/** Carte arrondie d'un écran (statistiques, attente…). */
@Composable
fun Carte(modifier: Modifier = Modifier, contenu: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(KP.carte).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = contenu
    )
}

/** Gros bouton : plein quand il est actif (choisi), discret sinon. */
@Composable
fun GrosBouton(
    texte: String,
    couleur: Color = Palette.bleu,
    actif: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit
) {
    Button(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (actif) couleur else KP.actifFond,
            contentColor = if (actif) Color.White else KP.texte
        ),
        modifier = modifier.heightIn(min = 60.dp)
    ) { Text(texte, fontSize = 20.sp, fontWeight = FontWeight.Bold) }
}

/** Choix dans une liste ; un choix ferme la fenêtre puis agit. */
@Composable
fun DialogueChoix(titre: String, choix: List<Choix>, fermer: () -> Unit) {
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text(titre, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                for (c in choix) {
                    Text(
                        c.titre, color = if (c.danger) Palette.rouge else KP.texte, fontSize = 17.sp,
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                            .clickable { fermer(); c.action() }.padding(vertical = 12.dp, horizontal = 6.dp)
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}

/** Saisie d'un texte dans une fenêtre ; « Valider » rend le texte sans espaces autour, puis ferme. */
@Composable
fun DialogueSaisie(titre: String, sous: String?, initial: String, indice: String, fermer: () -> Unit, valider: (String) -> Unit) {
    var texte by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = fermer,
        title = { Text(titre, fontSize = 18.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                sous?.let { Text(it, color = KP.gris, fontSize = 14.sp) }
                ChampKP(texte, { texte = it }, indice)
            }
        },
        confirmButton = {
            TextButton(onClick = { valider(texte.trim()); fermer() }, enabled = texte.isNotBlank()) { Text("Valider") }
        },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}

/** Demande de confirmation avant une action qui ne se défait pas. */
@Composable
fun Confirmer(titre: String, bouton: String, fermer: () -> Unit, action: () -> Unit) {
    AlertDialog(
        onDismissRequest = fermer,
        text = { Text(titre, fontSize = 16.sp) },
        confirmButton = { TextButton(onClick = { fermer(); action() }) { Text(bouton, color = Palette.rouge) } },
        dismissButton = { TextButton(onClick = fermer) { Text("Annuler") } }
    )
}

/** Feuille de partage d'Android : un texte et/ou des images (uris de contenu). */
fun partager(ctx: Context, texte: String, uris: List<Uri>) {
    val intent = if (uris.isEmpty()) Intent(Intent.ACTION_SEND).setType("text/plain")
    else Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (texte.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, texte)
    ctx.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Copie un texte dans le presse-papiers. */
fun copier(ctx: Context, texte: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(null, texte))
}
