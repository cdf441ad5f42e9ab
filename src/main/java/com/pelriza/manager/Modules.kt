/*
 * Shows a restaurant's modules, what its subscription will cost and one switch per module.
 * ModulesView takes the model's current copy of the restaurant, loads the price table once per
 * restaurant id, and works out which modules are on and their price. It then passes all of this to
 * ModulesViewContent inside a scrolling column. A switch change goes through onModuleToggled,
 * which starts the save in the given coroutine scope.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Les modules du pack (clé, nom, icône), qui ont chacun leur onglet dans le Service. */
internal val MODULES = listOf(
    Triple("attente", "Attente", Icons.Filled.Timer),
    Triple("avis", "Avis", Icons.Filled.Star),
    Triple("menage", "Ménage", Icons.Filled.Checklist),
)
/** L'écran de commande, module hors pack. */
private val COMMANDE = Triple("commande", "Écran de commande", Icons.Filled.GridView)

/**
 * Colour for each module key; any other key, including commande, gets violet.
 */
internal fun couleurModule(cle: String): Color = when (cle) {
    "attente" -> Palette.bleu
    "avis" -> Palette.orange
    "menage" -> Palette.vert
    else -> Palette.violet
}

/** Modules et abonnement du restaurant [r] : ce qui sera facturé (ou rien pour un pilote), l'écran de commande,
 *  les interrupteurs des modules. */
@Composable
fun ModulesView(r: JSONObject, modele: ManagerModele) {
    val rid = r.optString("id")
    // Le restaurant tel que le modèle l'a relu après chaque interrupteur.
    val resto = modele.restos.firstOrNull { it.optString("id") == rid } ?: r
    val mods = boolMap(resto, "modules")
    val pilote = b(resto, "pilote") == true
    val portee = rememberCoroutineScope()
    val avertissement = remember { mutableStateOf<String?>(null) }
    val tarifs = remember { mutableStateOf(JSONObject()) }
    val envoi = remember { mutableStateOf(false) }
    // Runs once per restaurant id; if the price request fails, the model reload is skipped and the
    // error goes to avertissement, which is shown below the switches.
    LaunchedEffect(rid) {
        try {
            tarifs.value = Api.obj("api/manager/restaurants/$rid/modules").o("tarifs") ?: JSONObject()
            // A restaurant with no modules field triggers a model reload.
            if (!resto.has("modules")) modele.charger()
        } catch (e: Exception) { avertissement.value = e.message }
    }
    // Pack modules that are on, in MODULES order; a key missing from the map counts as off.
    val packM = MODULES.map { it.first }.filter { mods[it] == true }
    // actifsM adds the order screen when it is on. Pricing: all three pack modules cost the pack
    // tariff, otherwise each active module's tariff is summed, and the order screen adds its own.
    // For example, attente 10 and avis 15 with the order screen at 20 give 45. A missing tariff
    // counts as 0.
    val actifsM = packM + listOf(COMMANDE.first).filter { mods[it] == true }
    // Les 3 modules : le prix du pack ; sinon chaque module ; l'écran de commande s'ajoute.
    val prixApres = (if (packM.size == 3) tarifs.value.optInt("pack") else packM.sumOf { tarifs.value.optInt(it) }) +
        (if (mods[COMMANDE.first] == true) tarifs.value.optInt(COMMANDE.first) else 0)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // The result is invoked with this column's scope so its content lays out inside the
        // scrolling column.
        ModulesViewContent(
            pilote, mods, resto, prixApres, actifsM, packM, LocalUriHandler.current, portee, s(resto, "role") == "manager",
            rid, modele, avertissement, boolMap(resto, "telegram"), tarifs, envoi,
        )(this)
    }
}

/**
 * Each of these wrappers runs a helper's Content in the caller's ColumnScope, so the pieces stack
 * in the same column.
 */
@Composable
internal fun ColumnScope.AbonnementPiloteContent() = ModulesViewPilot.run { Content() }

@Composable
internal fun ColumnScope.AbonnementContent(prixApres: Int, actifsM: List<String>, packM: List<String>) =
    ModulesViewPricing(prixApres, actifsM, packM).run { Content() }

@Composable
internal fun ColumnScope.CommandeContent(r: JSONObject, uri: UriHandler, portee: CoroutineScope) =
    ModulesViewCommand(r, uri, portee).run { Content() }

/** Un interrupteur par module ; seul le manager les change. */
@Composable
internal fun ColumnScope.ModulesListContent(
    peutChanger: Boolean, mods: Map<String, Boolean>, portee: CoroutineScope, rid: String, modele: ManagerModele,
    pilote: Boolean, avertissement: MutableState<String?>, tg: Map<String, Boolean>,
) {
    (MODULES + COMMANDE).forEachIndexed { i, (cle, libelle, icone) ->
        if (i > 0) SeparateurKP()
        // A module missing from the map shows as off.
        val on = mods[cle] == true
        // Subtitle parts are joined with a middle dot. For a manager on a pilot with the module on
        // and in Telegram, this gives Offert · Aussi dans le groupe Telegram; non-managers see
        // Activé or Désactivé first. With no parts, the result is null rather than an empty
        // string.
        val sous = listOfNotNull(
            if (peutChanger) null else if (on) "Activé" else "Désactivé",
            if (pilote && on) "Offert" else null,
            if (tg[cle] == true) "Aussi dans le groupe Telegram" else null,
        ).joinToString(" · ").ifEmpty { null }
        // Only a manager gets a trailing switch; others read the state from the subtitle.
        LigneKP(libelle, sous, icone, couleurModule(cle), fleche = false,
            trailing = if (peutChanger) ({ InterrupteurKP(on, ModulesViewToggle(portee, rid, cle, modele, avertissement)) }) else null)
    }
    if (!peutChanger) Text("Seul le manager du restaurant change les modules.", Modifier.padding(16.dp), color = KP.gris, fontSize = 13.sp)
    // The warning shared with the loader and the switch handler appears last, in orange.
    avertissement.value?.let { Text(it, Modifier.padding(16.dp), color = Palette.orange, fontSize = 13.sp) }
}

/** Une ligne d'état de l'abonnement : icône, titre, explication. */
@Composable
internal fun modulesViewEtat(titre: String, texte: String, icone: ImageVector, couleur: Color) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        IconeKP(icone, couleur)
        // The text column takes the width left after the icon.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(titre, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(texte, fontSize = 13.sp, color = KP.gris)
        }
    }
}

/** Interrupteur d'un module basculé : enregistré, puis le modèle relu. */
internal fun onModuleToggled(
    scope: CoroutineScope, rid: String, cle: String, modele: ManagerModele, avertissement: MutableState<String?>, on: Boolean,
) {
    // Returns at once; the save runs in the given scope and is cancelled with it.
    scope.launch { saveModuleToggle(rid, cle, on, modele, avertissement) }
}
