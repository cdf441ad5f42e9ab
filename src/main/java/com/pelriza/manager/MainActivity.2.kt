package com.pelriza.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

@Composable
fun Accueil() {
    var etat by remember { mutableStateOf<Etat>(Etat.Chargement) }
    val scope = rememberCoroutineScope()

    suspend fun verifier() {
        val compte = try {
            Api.monCompte()
        } catch (e: Exception) {
            // Hors‑ligne avec un gérant déjà affiché : reste dessus. Sinon, retour à la connexion.
            if (etat == Etat.Manager && e.message == "Pas de connexion au serveur.") return
            etat = Etat.Connexion; return
        }
        val restosEquipier = compte.a("restaurants").objets()
        // A restaurant with role "resto" and a screen URL takes priority, so the device opens as
        // that restaurant's tablet.
        val resto = restosEquipier.firstOrNull { it.s("role") == "resto" && it.s("ecranUrl") != null }
        if (resto != null) { etat = Etat.Resto(resto); return }
        if (restosEquipier.isNotEmpty()) { etat = Etat.Equipier; return }
        // A failed lookup counts as having no restaurants, so the user lands on restaurant
        // creation and the manager flag is cleared.
        val aRestos = try { Api.mesRestaurants().isNotEmpty() } catch (e: Exception) { false }
        // Writing null removes the key, so the next launch skips the cached manager screen.
        Api.prefs.edit().putString("dernierAccueil", if (aRestos) "manager" else null).apply()
        etat = if (aRestos) Etat.Manager else Etat.SansAcces
    }

    // Au démarrage : si le dernier accueil était celui du gérant et qu'il a au moins
    // un resto en cache, on l'accueille direct (zéro loader), puis on vérifie.
    LaunchedEffect(Unit) {
        if (Api.prefs.getString("dernierAccueil", null) == "manager") {
            val compte = Api.meEnCache()
            val aUnResto = compte?.optJSONArray("restaurants")
                ?.let { it.length() > 0 } ?: false
            if (aUnResto) etat = Etat.Manager
        }
        verifier()
    }

    when (val e = etat) {
        Etat.Chargement -> Chargement()
        Etat.Equipier -> EquipierAccueil { etat = Etat.Connexion }
        // Show the loader first so the login screen doesn't stay up during the server call.
        Etat.Connexion -> ConnexionEcran { scope.launch { etat = Etat.Chargement; verifier() } }
        Etat.SansAcces -> CreerRestaurant(
            { scope.launch { etat = Etat.Chargement; verifier() } },
            { scope.launch { Api.deconnexion(); etat = Etat.Connexion } }
        )
        Etat.Manager -> ManagerAccueil { etat = Etat.Connexion }
        is Etat.Resto -> RestoTablette(e.r) { etat = Etat.Connexion }
    }
}
