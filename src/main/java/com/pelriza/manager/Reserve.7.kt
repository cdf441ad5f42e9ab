package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Onglets de l'équipier dont la vue est jointe à l'appli. */
private val VUES_EQUIPIER = setOf("avis", "menage", "msg", "pertes", "rup", "livraisons")

/** Accueil d'un compte équipier : sélecteur de restaurant, menu de compte et modules autorisés. */
@Composable
fun EquipierAccueil(quandDeconnecte: () -> Unit) {
    var restos by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var choisi by remember { mutableStateOf<JSONObject?>(null) }
    var ongletId by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var menuCompte by remember { mutableStateOf(false) }
    var menuRestos by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs once when this screen enters composition, so a failed load is not retried here. restos
    // stays empty and the error text is shown instead of the loading indicator.
    LaunchedEffect(Unit) {
        try {
            val d = Api.monCompte()
            // Entries whose role is "resto" are dropped, so neither the picker nor the fallback
            // choice can land on them.
            restos = d.a("restaurants").objets()
                .filter { it.s("role") != "resto" }
            val mem = Api.prefs.getString("restoEquipier", null)
            // Garde le restaurant déjà choisi, sinon celui mémorisé, sinon le premier relié à un écran.
            choisi = restos.find { it.s("id") == choisi?.s("id") }
                ?: restos.find { it.s("id") == mem }
                ?: restos.find { it.s("ecranUrl") != null }
                ?: restos.firstOrNull()
            message = null
        } catch (e: Exception) {
            message = e.message
        }
    }

    // Onglets autorisés = droits du restaurant choisi.
    val droits = (choisi?.a("droits")?.textes()?.toSet())
        ?: setOf("reserve", "livraison", "avis")
    // With no restaurant chosen, the check runs on an empty id.
    val estClient = estClient(choisi?.optString("id") ?: "")

    // Insertion order is the order in the rail or bottom bar, and the first entry is the default
    // tab. Example: rights {"avis", "messages"} for a non-client give Avis, Pertes, Messages.
    val onglets = buildList {
        if ("reserve" in droits && !estClient)
            add(OngletDef("reserve", "Remplissage réserve", Icons.Filled.Inventory2))
        // Livraisons : droit « livraison » ou « commandes ».
        if ("livraison" in droits || "commandes" in droits)
            add(OngletDef("livraisons", "Livraisons", Icons.Filled.LocalShipping))
        // Ruptures : droit « ruptures » ou « livraison ».
        if ("ruptures" in droits || "livraison" in droits)
            add(OngletDef("rup", "Ruptures", Icons.Filled.Warning))
        if ("avis" in droits)
            add(OngletDef("avis", "Avis", Icons.Filled.Star))
        if ("menage" in droits) add(OngletDef("menage", "Ménage", Icons.Filled.Checklist))
        if (!estClient) add(OngletDef("pertes", "Pertes", Icons.Filled.Delete))
        if ("messages" in droits) add(OngletDef("msg", "Messages", Icons.Filled.Forum))
    }.filter { it.id in VUES_EQUIPIER }
    // Falls back to the first tab when ongletId is empty or names a tab this restaurant no longer
    // offers. With no tabs it is "", which matches no branch below, so the body stays blank.
    val actif = onglets.firstOrNull { it.id == ongletId }?.id ?: onglets.firstOrNull()?.id ?: ""
    // Adresse de l'écran relié au restaurant ; la version complète sert par défaut aux modules.
    val ecranUrl = choisi?.s("ecranUrl")
    // Modules that take the full address use the plain one when "ecranUrlComplet" is absent. Avis
    // always gets the plain one.
    val ecranUrlComplet = choisi?.s("ecranUrlComplet") ?: ecranUrl

    Column(Modifier.fillMaxSize()) {
        // Barre haute : sélecteur de restaurant (titre) + menu de compte.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                Row(
                    Modifier.clip(RoundedCornerShape(50))
                        .then(if (restos.size > 1)
                            Modifier.background(KP.carte)
                                .clickable { menuRestos = true } else Modifier)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // "Brigade" is shown while loading or when no restaurant could be chosen.
                    Text(choisi?.s("name") ?: "Brigade",
                        fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        softWrap = false, maxLines = 1)
                    if (restos.size > 1)
                        Icon(Icons.Filled.ExpandMore, contentDescription = "Changer de restaurant")
                }
                DropdownMenu(menuRestos, { menuRestos = false }) {
                    for (r in restos) {
                        // Clearing ongletId makes the new restaurant open on its first allowed
                        // tab.
                        DropdownMenuItem(text = { Text(r.s("name") ?: "") }, onClick = {
                            choisi = r
                            Api.prefs.edit().putString("restoEquipier", r.s("id")).apply()
                            ongletId = ""
                            menuRestos = false
                        })
                    }
                }
            }
            Box {
                IconButton(onClick = { menuCompte = true }) {
                    Icon(Icons.Filled.MoreVert, contentDescription = "Compte")
                }
                DropdownMenu(menuCompte, { menuCompte = false }) {
                    for ((v, l) in listOf("clair" to "Clair", "sombre" to "Sombre",
                        "auto" to "Automatique")) {
                        DropdownMenuItem(text = { Text(l) }, onClick = {
                            menuCompte = false; Apparence.definir(v)
                        })
                    }
                    HorizontalDivider()
                    DropdownMenuItem(text = { Text("Déconnexion") },
                        onClick = {
                            menuCompte = false
                            scope.launch {
                                // quandDeconnecte only runs after this returns normally. If it
                                // throws, the callback is skipped.
                                Api.deconnexion()
                                quandDeconnecte()
                            }
                        },
                        leadingIcon = { Icon(Icons.AutoMirrored.Filled.ExitToApp, null) })
                }
            }
        }
        message?.let { Box(Modifier.padding(16.dp)) { MessageErreur(it) } }

        // Corps : rail latéral sur grand écran + module choisi.
        val large = grandEcran()
        Row(Modifier.weight(1f), verticalAlignment = Alignment.Top) {
            if (large && onglets.size > 1) RailLateral(onglets, actif) { ongletId = it }
            Box(Modifier.weight(1f)) {
                val url = ecranUrl
                // Local copies let the null checks below smart-cast, which the delegated state
                // vars do not allow.
                val choisiRef = choisi
                // A module is only mounted once the restaurant has a linked screen address.
                if (url != null && choisiRef != null) {
                    // Clé sur l'URL et l'onglet : un changement remonte l'écran
                    // et repart sur l'accueil du module.
                    key(url, actif) {
                        PileNav {
                            when (actif) {
                                // À joindre avec leur vue (et leur id dans VUES_EQUIPIER) :
                                "pertes" -> choisi?.s("id")?.let { PertesView(it) }
                                // "reserve" -> ReserveServiceView(ecranUrlComplet ?: url, choisiRef.optString("id"))
                                "livraisons" -> LivraisonsView(choisiRef.optString("id"))
                                "msg" -> MessagesView(ecranUrlComplet ?: url, false)
                                "rup" -> RupturesView(ecranUrlComplet ?: url, true)
                                "avis" -> AvisView(url)
                                "menage" -> MenageView(ecranUrlComplet ?: url)
                            }
                        }
                    }
                } else if (restos.isNotEmpty()) {
                    Text("Ce restaurant n'a pas encore de tablette reliée.",
                        color = KP.gris, modifier = Modifier.padding(16.dp))
                } else if (message == null) {
                    Chargement()
                }
            }
        }
        // Barre du bas quand le rail latéral n'est pas affiché.
        if (onglets.size > 1 && !(large && onglets.size > 1)) {
            BarreBas(onglets, actif) { ongletId = it }
        }
    }
}
