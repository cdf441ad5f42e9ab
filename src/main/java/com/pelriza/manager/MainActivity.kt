/*
 * Starts the app. The activity sets up the shared Api client, image loading and appearance, then
 * shows ManagerApp, whose Accueil composable picks the home screen from the account the server
 * returns. Accueil keeps a single Etat value. Its verifier function fetches the account and sets
 * Etat to Resto, Equipier, Manager, SansAcces or Connexion, and every screen callback goes back
 * through that state. A cached manager home lets the manager screen appear before the network
 * check ends, and BandeauHorsLigne shows a banner whenever Api reports cached data.
 */
package com.pelriza.manager

import android.content.pm.ApplicationInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.ImageLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Cookie
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Appli débogable uniquement : serveur et session passés en extras de l'intent
        // (cookie valable 24 h).
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            // This runs before Api.init, so the overridden base address is already set when init
            // is called.
            intent.getStringExtra("kp_base")?.let { Api.BASE = it }
        }
        Api.init(applicationContext)
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            intent.getStringExtra("kp_session")?.let { brut ->
                val url = Api.BASE.toHttpUrl()
                // The raw extra becomes a cookie scoped to the base URL with Path=/ and a 24-hour
                // Max-Age; if Cookie.parse returns null, nothing is stored.
                Cookie.parse(url, "$brut; Path=/; Max-Age=86400")?.let { c ->
                    Api.cookies.saveFromResponse(url, listOf(c))
                }
            }
        }
        // Coil is given Api.client, so image requests use the same OkHttp client as the Api calls.
        Coil.setImageLoader(
            ImageLoader.Builder(this).okHttpClient(Api.client).crossfade(true).build()
        )
        Apparence.charger()
        enableEdgeToEdge()
        // Pas de voile de contraste sur la barre de navigation.
        window.isNavigationBarContrastEnforced = false
        setContent { ManagerApp() }
    }

    override fun onResume() {
        super.onResume()
        // Rafraîchit les widgets au retour dans l'appli.
        CoroutineScope(Dispatchers.Default).launch { majWidgets(applicationContext) }
    }
}

@Composable
fun Accueil() {
    var etat by remember { mutableStateOf<Etat>(Etat.Chargement) }
    val scope = rememberCoroutineScope()

    // Order of choice: a restaurant with role resto and a non-null ecranUrl wins; then any
    // restaurant at all means a team member. Otherwise the manager's restaurant list picks Manager
    // or SansAcces, and that choice is saved in dernierAccueil for the next launch.
    suspend fun verifier() {
        val compte = try {
            Api.monCompte()
        } catch (e: Exception) {
            // Hors‑ligne avec un gérant déjà affiché : reste dessus. Sinon, retour à la connexion.
            if (etat == Etat.Manager && e.message == "Pas de connexion au serveur.") return
            etat = Etat.Connexion; return
        }
        val restosEquipier = compte.a("restaurants").objets()
        val resto = restosEquipier.firstOrNull { it.s("role") == "resto" && it.s("ecranUrl") != null }
        if (resto != null) { etat = Etat.Resto(resto); return }
        if (restosEquipier.isNotEmpty()) { etat = Etat.Equipier; return }
        // A failure here counts as having no restaurants, so dernierAccueil is cleared and
        // SansAcces is shown.
        val aRestos = try { Api.mesRestaurants().isNotEmpty() } catch (e: Exception) { false }
        Api.prefs.edit().putString("dernierAccueil", if (aRestos) "manager" else null).apply()
        etat = if (aRestos) Etat.Manager else Etat.SansAcces
    }

    // Au démarrage : si le dernier accueil était celui du gérant et qu'il a au moins
    // un resto en cache, on l'accueille direct (zéro loader), puis on vérifie.
    LaunchedEffect(Unit) {
        // Example: if dernierAccueil is manager and the cached account lists 2 restaurants,
        // Manager shows at once; verifier may then replace it.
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
        // Retry path: Chargement is shown again, then the whole check reruns.
        Etat.Connexion -> ConnexionEcran { scope.launch { etat = Etat.Chargement; verifier() } }
        // The first callback reruns the check; the second calls Api.deconnexion and then shows
        // login.
        Etat.SansAcces -> CreerRestaurant(
            { scope.launch { etat = Etat.Chargement; verifier() } },
            { scope.launch { Api.deconnexion(); etat = Etat.Connexion } }
        )
        Etat.Manager -> ManagerAccueil { etat = Etat.Connexion }
        is Etat.Resto -> RestoTablette(e.r) { etat = Etat.Connexion }
    }
}

/** Racine de l'appli : thème, bandes du haut (mise à jour, hors-ligne), puis l'accueil du compte. */
@Composable
fun ManagerApp() {
    ThemeKP {
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            BandeauMiseAJour()
            BandeauHorsLigne()
            // weight(1f) gives Accueil the height left after the two banners.
            Box(Modifier.weight(1f)) { Accueil() }
        }
    }
}

/** Bande du haut quand l'appli montre des données en cache : rien si connecté. */
@Composable
fun BandeauHorsLigne() {
    // A null value means online, so the function returns and draws nothing.
    val date = Api.horsLigneEtat.value ?: return
    // The stored value is read as epoch milliseconds and formatted as day/month and time in the
    // French locale.
    val quand = SimpleDateFormat("dd/MM 'à' HH:mm", Locale.FRANCE).format(Date(date))
    Text(
        "Hors ligne · données du $quand", color = Color.White, fontSize = 13.sp,
        modifier = Modifier.fillMaxWidth().background(Palette.orange).padding(horizontal = 14.dp, vertical = 6.dp)
    )
}
