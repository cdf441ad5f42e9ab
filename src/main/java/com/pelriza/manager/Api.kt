package com.pelriza.manager

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Skips non-object entries; a null array gives an empty list.
 */
fun JSONArray?.objets(): List<JSONObject> { if (this == null) return emptyList(); val out = mutableListOf<JSONObject>(); for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }; return out }
/**
 * One string per entry, so positions match the array.
 */
fun JSONArray?.textes(): List<String> { if (this == null) return emptyList(); val out = mutableListOf<String>(); for (i in 0 until length()) out.add(optString(i)); return out }
// utilitaires de lecture robuste
fun JSONObject.s(k: String): String? = if (!has(k) || isNull(k)) null else optString(k)
/**
 * Non-numeric values become null; decimals truncate toward zero, 2.9 gives 2.
 */
fun JSONObject.i(k: String): Int? = if (!has(k) || isNull(k)) null else optDouble(k).let { if (it.isNaN()) null else it.toInt() }
fun JSONObject.d(k: String): Double? = if (!has(k) || isNull(k)) null else optDouble(k).let { if (it.isNaN()) null else it }
/**
 * Null only when absent or JSON null.
 */
fun JSONObject.b(k: String): Boolean? = if (!has(k) || isNull(k)) null else optBoolean(k)
fun JSONObject.o(k: String): JSONObject? = optJSONObject(k)
fun JSONObject.a(k: String): JSONArray? = optJSONArray(k)
/**
 * A missing object yields an empty map.
 */
fun JSONObject.boolMap(k: String): Map<String, Boolean> { val o = optJSONObject(k) ?: return emptyMap(); val out = mutableMapOf<String, Boolean>(); o.keys().forEach { out[it] = o.optBoolean(it) }; return out }

// Les mêmes lecteurs sous les autres noms où l'appli les appelle aussi (formes simples : Json.kt).
fun JSONObject?.jsonArray(k: String): JSONArray? = this?.a(k)
fun JSONObject?.tableau(k: String): JSONArray? = this?.a(k)
fun JSONObject.arr(k: String): JSONArray? = a(k)
fun JSONObject.str(k: String, defaut: String? = null): String? = s(k) ?: defaut
fun JSONObject.stringOrNull(k: String): String? = s(k)
fun JSONObject.intOrNull(k: String): Int? = i(k)
fun JSONObject.dblOrNull(k: String): Double? = d(k)

@Composable
fun ChiffreAnime(texte: String, contenu: @Composable (String) -> Unit) {
    // New text slides in from below while the old one leaves upward, both fading.
    AnimatedContent(texte, transitionSpec = { (slideInVertically(initialOffsetY = { it / 3 }) + fadeIn()) togetherWith (slideOutVertically(targetOffsetY = { -it / 3 }) + fadeOut()) }, label = "chiffre") { contenu(it) }
}

/**
 * Pont HTTP vers le serveur : session par cookie, JSON,
 * urls des tablettes ancrées sur l'origine du restaurant.
 */
object Api {
    var BASE = "https://app.example"
    private val JSON_TYPE = "application/json".toMediaType()

    lateinit var cookies: CookiesPersistants
    lateinit var client: OkHttpClient
    lateinit var prefs: SharedPreferences
    lateinit var dossierCache: File
    /** Fichier de cache d'une réponse GET, nommé d'après une empreinte 64 bits de l'adresse. */
    private fun fichierCache(adresse: String): File {
        var h = 1469598103934665603UL
        for (b in adresse.toByteArray()) h = (h xor b.toUByte().toULong()) * 1099511628211UL
        return File(dossierCache, h.toString(16))
    }

    /** État « hors-ligne » exposé à la bande du haut : null si connecté, sinon la date
     *  de la réponse en cache affichée. Mis à jour par brut(). */
    val horsLigneEtat: MutableState<Long?> = mutableStateOf(null)

    /** Initialise une seule fois (tant que les préférences ne sont pas chargées). */
    fun initSiBesoin(ctx: Context) {
        if (!::prefs.isInitialized) init(ctx.applicationContext)
    }

    fun init(ctx: Context) {
        Vibre.ctx = ctx.applicationContext
        dossierCache = File(ctx.cacheDir, "horsligne").apply { mkdirs() }
        prefs = ctx.getSharedPreferences("", Context.MODE_PRIVATE)
        cookies = CookiesPersistants(prefs)
        client = OkHttpClient.Builder()
            .cookieJar(cookies)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    /** Déduplication : un /me lancé depuis moins de 4 s est partagé au lieu d'être
     *  relancé (évite deux requêtes en double au démarrage). */
    @Volatile private var moiEnCours: Pair<Long, Deferred<JSONObject>>? = null

    /** Convertit Map/List Kotlin en JSONObject/JSONArray (récursif). */
    private fun versJson(v: Any?): Any? = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply {
            for ((k, x) in v) put(k.toString(), versJson(x))
        }
        is List<*> -> JSONArray().apply { v.forEach { put(versJson(it)) } }
        else -> v
    }

    /** Sérialise une map en JSON. */
    fun corps(donnees: Map<String, Any?>): String {
        val obj = versJson(donnees) as JSONObject
        return obj.toString()
    }

    /** Appel brut : http(cible, méthode, corps?) → texte; lève ApiErreur. */
    suspend fun brut(
        chemin: String,
        methode: String = "GET",
        corps: Map<String, Any?>? = null,
        url: String? = null
    ): String = withContext(Dispatchers.IO) {
        val adresse = url ?: "$BASE/$chemin"
        // Une écriture invalide le /me partagé en vol.
        if (methode != "GET") moiEnCours = null
        val req = Request.Builder().url(adresse).header("Cache-Control", "no-cache")
        val corpsReq = corps?.let { corps(it).toRequestBody(JSON_TYPE) }
        when (methode) {
            "GET" -> req.get()
            "DELETE" -> if (corpsReq != null) req.delete(corpsReq) else req.delete()
            else -> req.method(methode, corpsReq ?: "{}".toRequestBody(JSON_TYPE))
        }
        // Retour haptique sur les écritures vers le serveur, sauf auth, push-token
        // et code du compte.
        val alerte = methode != "GET" && url == null &&
            !chemin.startsWith("api/auth/") &&
            !chemin.startsWith("api/manager/push-token") &&
            !chemin.startsWith("api/compte/code")
        val requete = req.build()
        // Jusqu'à 2 nouvelles tentatives sur les GET seulement ;
        // les écritures ne sont jamais rejouées.
        val reessais = if (methode == "GET") 2 else 0
        var tentative = 0
        while (true) {
            val reponse = try {
                client.newCall(requete).execute()
            } catch (e: Exception) {
                // Annulation : propager sans rejouer.
                if (e is CancellationException) throw e
                tentative++
                if (methode == "GET" && tentative <= reessais) {
                    delay(700L * tentative)
                    continue
                }
                // Hors-ligne mais on a un cache ? → on montre les dernières
                // données reçues, avec leur date en bande du haut.
                val cache = fichierCache(adresse)
                if (methode == "GET" && cache.exists()) {
                    horsLigneEtat.value = cache.lastModified()
                    return@withContext cache.readText()
                }
                if (alerte) Vibre.erreur()
                throw ApiErreur("Pas de connexion au serveur.")
            }
            reponse.use { r ->
                val txt = r.body?.string().orEmpty()
                if (!r.isSuccessful) {
                    val msg = try {
                        JSONObject(txt).optString("error").takeIf { it.isNotEmpty() }
                    } catch (_: Exception) { null }
                    if (alerte) Vibre.erreur()
                    throw ApiErreur(msg ?: "Erreur ${r.code}")
                }
                if (alerte) Vibre.succes()
                // Cache hors-ligne : le serveur a répondu → on mémorise (si moins de
                // 4 000 000 caractères) et on éteint la bande « hors-ligne ».
                if (methode == "GET" && txt.length < 4_000_000) {
                    try { fichierCache(adresse).writeText(txt) } catch (_: Exception) {}
                    if (horsLigneEtat.value != null) horsLigneEtat.value = null
                }
                return@withContext txt
            }
        }
        // (inatteignable : la boucle ne se termine que par return ou throw)
        @Suppress("UNREACHABLE_CODE") ""
    }

    suspend fun obj(
        chemin: String,
        methode: String = "GET",
        corps: Map<String, Any?>? = null
    ): JSONObject = JSONObject(brut(chemin, methode, corps).ifEmpty { "{}" })

    suspend fun tab(chemin: String): JSONArray = JSONArray(brut(chemin).ifEmpty { "[]" })

    /** POST de l'image brute (Content-Type image/jpeg), avec nom et fournisseur
     *  facultatifs en en-têtes. */
    suspend fun image(chemin: String, jpeg: ByteArray, nom: String? = null,
                      fournisseur: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$BASE/$chemin")
            .post(jpeg.toRequestBody("image/jpeg".toMediaType()))
        // OkHttp refuse tout caractère non-ASCII dans un header : nom encodé (espaces en %20).
        nom?.let { req.header("", URLEncoder.encode(it, "UTF-8").replace("+", "%20")) }
        fournisseur?.let { req.header("X-Fournisseur", it) }
        val resp = try { client.newCall(req.build()).execute() }
            catch (e: Exception) { throw ApiErreur("Photo non envoyée : vérifie la connexion.") }
        resp.use { r ->
            val txt = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val msg = try { JSONObject(txt).optString("error") } catch (_: Exception) { "" }
                throw ApiErreur(msg.ifEmpty { "Erreur ${r.code}" })
            }
            JSONObject(txt.ifEmpty { "{}" })
        }
    }

    /** Octets bruts d'un chemin du serveur (GET). */
    suspend fun octets(chemin: String): ByteArray = withContext(Dispatchers.IO) {
        val r = try {
            client.newCall(Request.Builder().url("$BASE/$chemin").get().build()).execute()
        } catch (e: Exception) { throw ApiErreur("Pas de connexion au serveur.") }
        r.use {
            if (!it.isSuccessful) throw ApiErreur("Erreur ${it.code}")
            it.body?.bytes() ?: ByteArray(0)
        }
    }

    // === Auth ===
    /** On présente l'e-mail ; le serveur renvoie l'étape suivante (« code » par défaut)
     *  et signale via « nouveau » s'il s'agit d'un nouveau compte. */
    suspend fun demarrer(email: String): Pair<String, Boolean> {
        val r = obj("api/auth/start", "POST", mapOf("email" to email))
        return r.optString("step", "code") to r.optBoolean("nouveau")
    }
    suspend fun connexion(email: String, mdp: String) {
        obj("api/auth/login", "POST", mapOf("email" to email, "password" to mdp))
    }
    /** Demande de réinitialisation du mot de passe. */
    suspend fun motDePasseOublie(email: String) { obj("api/auth/forgot", "POST", mapOf("email" to email)) }
    /** Renvoie le ticket obtenu pour un code vérifié. */
    suspend fun verifierCode(email: String, code: String): String =
        obj("api/auth/verify-code", "POST", mapOf("email" to email, "code" to code)).optString("ticket")
    suspend fun connexionParCode(ticket: String) {
        obj("api/auth/connexion-code", "POST", mapOf("ticket" to ticket))
    }
    /** Choisit le mot de passe sur présentation du ticket. */
    suspend fun choisirMotDePasse(ticket: String, mdp: String) {
        obj("api/auth/set-password", "POST", mapOf("ticket" to ticket, "password" to mdp))
    }
    suspend fun deconnexion() {
        try { obj("api/auth/logout", "POST") } catch (_: Exception) {}
        cookies.vider()
        // Purge le dernier « moi » et l'horodatage du dernier accueil persisté.
        prefs.edit().remove("cacheMoi").remove("dernierAccueil").apply()
    }

    /** Crée un restaurant (le compte en devient gérant), puis renseigne le prénom du compte parmi
     *  ses membres ; un échec de cette seconde étape n'empêche pas la création. */
    suspend fun creerRestaurant(nom: String, ville: String, prenom: String) {
        val resp = obj("api/manager/restaurants", "POST",
            mapOf("name" to nom.trim(), "city" to ville.trim(), "google" to ""))
        val restoId = resp.o("restaurant")?.optString("id") ?: ""
        if (prenom.isNotBlank() && restoId.isNotEmpty()) {
            try {
                val userId = obj("api/manager/me").optInt("userId")
                if (userId > 0) obj("api/manager/restaurants/$restoId/members/update", "POST",
                    mapOf("userId" to userId, "prenom" to prenom.trim()))
            } catch (_: Exception) {}
        }
    }

    /** Restaurants de l'équipe. */
    suspend fun monCompte(): JSONObject = noterInternes(obj("api/equipe/restaurants"))

    /** /me du manager, mémorisé dans les préférences. */
    suspend fun me(): JSONObject {
        // Déduplication : si un /me est parti il y a moins de 4 s, on réutilise son résultat.
        val encours = moiEnCours
        if (encours != null && System.currentTimeMillis() - encours.first < 4000) {
            return encours.second.await()
        }
        val d = CompletableDeferred<JSONObject>()
        moiEnCours = System.currentTimeMillis() to d
        try {
            val r = noterInternes(obj("api/manager/me"))
            prefs.edit().putString("cacheMoi", r.toString()).apply()
            d.complete(r)
            return r
        } catch (t: Exception) {
            moiEnCours = null
            d.completeExceptionally(t)
            throw t
        }
    }

    /** Dernier « moi » récupéré si dispo. */
    fun meEnCache(): JSONObject? =
        prefs.getString("cacheMoi", null)?.let { try { noterInternes(JSONObject(it)) } catch (_: Exception) { null } }

    /** Prénom du compte s'il est rempli, sinon tiré de l'e-mail, 1re lettre majuscule. */
    suspend fun monPrenom(): String {
        try {
            me().s("prenom")?.takeIf { it.isNotBlank() }?.let { return it }
        } catch (_: Exception) {}
        val nom = monEmail().substringBefore("@").ifEmpty { "Manager" }
        return (nom.split(*charArrayOf()).firstOrNull { it.isNotEmpty() } ?: nom)
            .replaceFirstChar { it.uppercase() }
    }

    suspend fun mesRestaurants(): List<JSONObject> =
        me().optJSONArray("restaurants").objets()

    /** E-mail du compte (/me), vide en cas d'erreur. */
    suspend fun monEmail(): String = try { me().optString("email") } catch (_: Exception) { "" }

    // === Tablettes du restaurant ===
    /** /data.json d'une tablette. */
    suspend fun tablette(url: String): JSONObject =
        JSONObject(brut("", url = url.trimEnd(*charArrayOf()) + "/data.json"))

    /** Lecture (GET) d'un chemin de la tablette, en texte brut. */
    suspend fun tabletteLire(url: String, chemin: String): String =
        brut("", url = url.trimEnd(*charArrayOf()) + "/" + chemin)

    /** POST JSON vers une tablette. Erreur → message de connexion ou « Action refusée. ». */
    suspend fun tabletteEnvoyer(
        url: String, chemin: String, corps: Map<String, Any?>
    ): JSONObject = try {
        JSONObject(brut("", "POST", corps, url.trimEnd(*charArrayOf()) + "/" + chemin).ifEmpty { "{}" })
    } catch (e: ApiErreur) {
        // Hors-ligne → on garde le message de connexion ; sinon message générique.
        if (e.message == "Pas de connexion au serveur.") throw e
        throw ApiErreur("Action refusée.")
    }
}
