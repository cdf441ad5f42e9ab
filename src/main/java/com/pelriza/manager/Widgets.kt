package com.pelriza.manager

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceComposable
import androidx.glance.GlanceModifier
import androidx.glance.LocalSize
import androidx.glance.action.*
import androidx.glance.appwidget.*
import androidx.glance.background
import androidx.glance.layout.*
import androidx.glance.text.*
import androidx.glance.unit.ColorProvider
import org.json.JSONObject

// Minutes décimales → « m:ss ».
internal fun minSec(m: Double): String {
    // The value is rounded to whole seconds. 2.5 gives 150 s, shown as "2:30", and 1.999 gives
    // "2:00".
    val s = Math.round(m * 60).toInt()
    return "${s / 60}:${String.format("%02d", s % 60)}"
}
@JvmName("minSecX") internal fun Double.minSec() = minSec(this)

@GlanceComposable
@Composable
internal fun Contenu(d: DonneesWidget) {
    // Taille réelle de la cellule : choisit entre la vue compacte et la vue large.
    val taille = LocalSize.current

    Box(
        modifier = GlanceModifier.fillMaxSize()
            .background(C.fond)
            .cornerRadius(22.dp)
            // L'ensemble du widget ouvre l'app.
            .clickable(actionStartActivity<MainActivity>())
            .padding(12.dp)
    ) {
        when {
            !d.connecte -> Text("Ouvre Kitchen Pulse pour te connecter", style = TextStyle(color = C.gris, fontSize = 12.sp))
            // Cells narrower than 200 dp get the compact three-line view.
            taille.width < 200.dp -> Petit(d)
            else -> Column(modifier = GlanceModifier.fillMaxSize()) { with(ContenuColumnContent(taille, d)) { Content() } }
        }
    }
}

internal fun couleurAttente(d: DonneesWidget) = when {
    // Checking the goal before the orange threshold makes red win when both apply. With 7/5, 6.2
    // shows orange and 7.0 shows red.
    d.attente != null && d.attente >= d.objectif -> C.rouge   // au-delà de l'objectif
    d.attente != null && d.attente >= d.orange -> C.orange    // entre orange et objectif
    d.attente != null -> C.vert
    else -> C.gris                                            // pas de temps d'attente
}

// Pastille colorée portant une lettre ou un symbole.
@GlanceComposable
@Composable
internal fun Pastille(c: Color, lettre: String, taille: Int) {
    Box(
        modifier = GlanceModifier.size(taille.dp)
            .background(C.teinte(c, 0.18f))
            .cornerRadius((taille * 0.3).dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            lettre,
            style = TextStyle(
                color = androidx.glance.color.ColorProvider(day = c, night = c),
                fontSize = (taille * 0.5).sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

@GlanceComposable
@Composable
private fun Ligne(c: Color, lettre: String, titre: String, valeur: String, couleur: ColorProvider) {
    Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Pastille(c, lettre, 24)
        Spacer(modifier = GlanceModifier.width(8.dp))
        Column { LigneContent(titre, valeur, couleur)(this) }
    }
}

@GlanceComposable
@Composable
private fun Petit(d: DonneesWidget) {
    Column(modifier = GlanceModifier.fillMaxSize()) {
        // Le nom tient sur une seule ligne.
        Text(d.nom, style = TextStyle(color = C.gris, fontSize = 11.sp, fontWeight = FontWeight.Bold), maxLines = 1)
        Spacer(modifier = GlanceModifier.defaultWeight())
        // Attente moyenne au format m:ss, « — » sans valeur.
        val attente = d.attente?.let { minSec(it) } ?: "—"
        Ligne(C.orangeC, "◷", "Attente moyenne", attente, couleurAttente(d))
        // Avis du jour (midi + soir).
        if (d.avisJour != null) {
            Spacer(modifier = GlanceModifier.defaultWeight())
            Ligne(C.jauneC, "★", "Avis aujourd'hui", "+${d.avisJour}", C.texte)
        }
        d.ca?.let {
            Spacer(modifier = GlanceModifier.defaultWeight())
            Ligne(C.vertC, "€", d.caTitre, euros(it), C.texte)
        }
    }
}

// Case de la vue large : titre avec pastille, valeur, puis sous-titre.
@GlanceComposable
@Composable
internal fun Case(
    c: Color,
    titre: String,
    valeur: String,
    couleur: ColorProvider,
    sous: String,
    sousCouleur: ColorProvider,
    modifier: GlanceModifier
) {
    Column(modifier = modifier.background(C.teinte(c, 0.09f)).cornerRadius(14.dp).padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) { with(CaseRowContent(c, titre)) { Content() } }
        Spacer(modifier = GlanceModifier.defaultWeight())
        Text(valeur, style = TextStyle(color = couleur, fontSize = taillePolice(valeur), fontWeight = FontWeight.Bold), maxLines = 1)
        Text(sous, style = TextStyle(color = sousCouleur, fontSize = 10.sp, fontWeight = FontWeight.Medium), maxLines = 1)
    }
}

// Taille de police du chiffre adaptée à la longueur (€, min:sec, nombres longs).
private fun taillePolice(v: String) = (if (v.length > 8) 15 else if (v.length > 6) 17 else 20).sp

// Mini histogramme des ventes par heure : aujourd'hui et la période de comparaison.
@Composable
internal fun Barres(d: DonneesWidget, hauteur: Dp) {
    // Sorts hours so the day starts at 5h. 5 becomes key 0 and 23 becomes 18, while 0 becomes 19
    // and 4 becomes 23, so the hours after midnight come last.
    val selector: (Int) -> Int = remember { { h -> (h + 19) % 24 } } // tri à partir de 5h : les heures d'après minuit passent en fin
    val heuresTriees = (d.heures.map { it.first } + d.heuresAvant.map { it.first })
        .toSet().sortedWith(compareBy(selector))
    // Floored at 1, and 1 when both series are empty, so the bar height divisions below never
    // divide by zero.
    val maxVal = (d.heures.map { it.second } + d.heuresAvant.map { it.second }).maxOrNull()?.coerceAtLeast(1) ?: 1
    Row(
        modifier = GlanceModifier.fillMaxWidth().height(14.dp + hauteur),
        verticalAlignment = Alignment.Bottom
    ) {
        // If an hour appears twice, firstOrNull uses its first entry.
        heuresTriees.forEach { h ->
            val actuel = d.heures.firstOrNull { it.first == h }?.second ?: 0
            val avant = d.heuresAvant.firstOrNull { it.first == h }?.second ?: 0
            Column(modifier = GlanceModifier.defaultWeight().padding(horizontal = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                with(BarresColumnContent(hauteur, h, avant, maxVal, actuel)) { Content() }
            }
        }
    }
}


// ─── Données : API puis cache prefs en secours ────────────────────────────────
internal suspend fun chargerWidget(ctx: Context): DonneesWidget {
 Api.initSiBesoin(ctx)
 // A null profile means not connected. A failed call falls back to the cached profile, and if
 // there is none, the widget is shown as not connected.
 val me = try { Api.me() ?: return DonneesWidget(false) } catch (e: Exception) { Api.meEnCache() ?: return DonneesWidget(false) }
 // Restaurant choisi dans l'app ("restoChoisi"), à défaut le premier.
 val candidats = me.a("restaurants").objets().filter { it.s("role") != "resto" }
 if (candidats.isEmpty()) return DonneesWidget(false)
 // The first candidate is used when nothing was chosen or the chosen id is no longer in the list.
 val resto = candidats.find { it.optString("id") == Api.prefs.getString("restoChoisi", null) }
     ?: candidats[0]
 val id = resto.optString("id")
 val role = resto.s("role")
 // Seuls les gérants reçoivent les ventes.
 val gere = role == "manager" || role == "gerant"
 var d = DonneesWidget(nom = resto.optString("name"))

 // Seuils d'alerte (objectifMin → rouge, orangeMin → orange), 7/5 par défaut.
 try {
  val reg = Api.obj("api/manager/restaurants/$id/reglages")
  val objectifMin = reg.o("valeurs")?.d("objectifMin")
  val orangeMin = reg.o("valeurs")?.d("orangeMin")
  d = d.copy(
   objectif = objectifMin ?: 7.0,
   orange = orangeMin ?: 5.0)
 } catch (e: Exception) {}
 // data.json de l'écran : rush, attente et avis.
 val ecranUrl = resto.s("ecranUrl")
 if (ecranUrl != null) {
  try {
   // This avoids a double slash when the URL already ends with one.
   val dj = if (ecranUrl.endsWith("/")) "${ecranUrl}data.json" else "$ecranUrl/data.json"
   val b = JSONObject(Api.brut("", url = dj)) // chemin "" puis URL absolue
   b.o("ng")?.let { ng ->
    val rush = ng.optBoolean("inRush")
    // Attente : moyenne du rush, sinon moyenne générale ; en rush, à défaut, l'attente de la première commande.
    val moy = ng.o("rushSummary")?.d("avgMin") ?: ng.d("avgWaitMin")
   // firstOrderWaitMin is used only during a rush and only when no average exists.
   val attente = moy ?: (if (rush) ng.d("firstOrderWaitMin") else null)
   val actives = ng.i("ordersInProgress") ?: 0
   // The status follows this order. During a rush it shows the active count, or "en service" if
   // none. Otherwise, no wait time means "hors service", and anything else is "dernier service".
   d = d.copy(enService = rush, attente = attente, attenteSous = when { rush -> if (actives > 0) "$actives en cours" else "en service" ; attente == null -> "hors service" ; else -> "dernier service" })
   }
   // Avis du mois : nouveaux avis et objectif.
   b.o("avisMonth")?.let { am -> d = d.copy(avisMois = am.i("monthNewCount") ?: 0, avisObjectif = am.i("goal")) }
   // Avis du jour : midi + soir cumulés.
   b.o("avis")?.let { av ->
    av.o("today")?.let { t ->
     val midi = t.o("midi")?.i("n") ?: 0
     val soir = t.o("soir")?.i("n") ?: 0
     d = d.copy(avisJour = midi + soir)
    }
   }
   // Avis du mois présents sans avis du jour : afficher 0.
   if (b.o("avisMonth") != null && d.avisJour == null) {
    d = d.copy(avisJour = 0)
   }
  } catch (e: Exception) { }
 }
 // Non-managers stop here, so the sales endpoint is never called for them.
 if (!gere) return d
 // CA du jour, nombre de ventes et courbes horaires.
 try {
  val v = Api.obj("api/manager/restaurants/$id/ventes-direct").o("direct")
  if (v != null) {
   val m = v.o("moment")
   // En direct : aujourd'hui comparé au même moment la semaine dernière ;
   // sinon le moment figé comparé à son « avant ».
   val live = m == null || m.s("etat") == "direct"
   val caPrecedent = if (live) v.o("semaineDerniere")?.o("memeHeure")?.i("ca") else m?.o("avant")?.i("ca")
   d = d.copy(
    ca = if (live) v.o("aujourdhui")?.i("ca") else m?.i("ca")
   )
   d = d.copy(
    caTitre = if (live) "CA en direct" else "CA",
    caEcart = d.ca?.let { c -> caPrecedent?.takeIf { it > 0 }?.let { p -> Math.round((c - p) * 100.0 / p).toInt() } }
   )
   // Nombre de ventes du même champ (en direct : aujourd'hui ; sinon : le moment).
   d = d.copy(commandes = if (live) v.o("aujourdhui")?.i("n") else m?.i("n"))
   // Courbes horaires : heure → CA.
   d = d.copy(
    heures = v.a("heures").objets().map { (it.optInt("h")) to it.optInt("ca") },
    heuresAvant = v.a("heuresAvant").objets().map { (it.optInt("h")) to it.optInt("ca") }
   )
  }
 } catch (e: Exception) { }
 return d
}

/**
 * This refreshes every placed instance, and a failure leaves them as they were.
 */
suspend fun majWidgets(ctx: Context) { try { KpWidget().updateAll(ctx) } catch (e: Exception) {} }
