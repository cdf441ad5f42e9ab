// Remplaçant du serveur de l'appli : le vrai serveur ne peut pas être obtenu ici. Petit serveur JSON écrit
// d'après les appels de l'appli (HttpServer du JDK, org.json, état en mémoire). Chaque fichier Routes*.kt de
// stubs/ ajoute les routes d'une partie de l'appli ; ce fichier les relie à une seule table méthode + chemin.
package com.pelriza.serveur

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** Réponse d'erreur : code HTTP et message en français, renvoyé comme {"error": message}. */
class Refus(val code: Int, message: String) : Exception(message)

/** Corps binaire avec son type (photos, sons). */
class Octets(val type: String, val donnees: ByteArray)

class Requete(val ex: HttpExchange, val serveur: Serveur, val params: Map<String, String>) {
    val corps: ByteArray = ex.requestBody.readBytes()
    val json: JSONObject by lazy {
        val t = String(corps, Charsets.UTF_8).trim()
        if (t.startsWith("{")) JSONObject(t) else JSONObject()
    }
    val query: Map<String, String> = (ex.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    /** Origine vue par le client (http://hôte:port), d'où sont tirées les adresses des écrans. */
    val hote: String get() = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
    val session: String? get() = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
        .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.substringAfter("=")
    val compte: Compte? get() = session?.let { serveur.magasin.sessions[it] }
    fun compteRequis(): Compte = compte ?: throw Refus(401, "Session expirée : reconnecte-toi.")
    fun p(nom: String): String = params.getValue(nom)
    fun texte(cle: String): String = json.optString(cle).trim()

    /** Le restaurant {rid} du chemin, dont le compte est membre (sinon 403) ; `roles` vide : tout rôle. */
    fun resto(vararg roles: String): Restaurant {
        val c = compteRequis()
        val r = serveur.magasin.resto(p("rid")) ?: throw Refus(404, "Restaurant introuvable.")
        if (serveur.magasin.membres.none { it.compte === c && it.resto === r && (roles.isEmpty() || it.role in roles) })
            throw Refus(403, "Tu n'as pas accès à ce restaurant.")
        return r
    }

    /** Le restaurant de l'écran {jeton} du chemin (routes t/{jeton}/…). */
    fun ecran(): Restaurant = serveur.magasin.restoParJeton(p("jeton")) ?: throw Refus(404, "Écran inconnu.")
}

class Serveur(val magasin: Magasin) {
    private class Route(val methode: String, val morceaux: List<String>, val public: Boolean, val h: (Requete) -> Any?)
    private val routes = mutableListOf<Route>()

    /** Ajoute une route ; `motif` comme "api/manager/restaurants/{rid}/reglages". Les routes api/ demandent une
     *  session, sauf `public` ; celles des écrans (t/{jeton}/…) sont ouvertes par le jeton de l'écran. */
    fun route(methode: String, motif: String, public: Boolean = false, h: (Requete) -> Any?) {
        routes.add(Route(methode, motif.split("/"), public, h))
    }

    init {
        routesCompte()      // comptes, connexion
        routesManager()     // accueil du gérant, restaurants
        routesTablette()    // écran du restaurant, attente, caisse
        routesEquipe()      // équipier, avis, messages
        routesMenage()      // ménage
        routesRuptures()    // ruptures, références, pertes
        routesLivraisons()  // livraisons, commandes, fournisseurs
        routesReserve()     // réserve
        routesStats()       // statistiques, ventes, masse salariale
        routesReglages()    // réglages, horaires, fermetures, notifications, repas
        routesParametres()  // équipe, caisse, Komia, modules, Telegram, compte
    }

    private fun trouver(methode: String, chemin: String): Pair<Route, Map<String, String>>? {
        val parts = chemin.trim('/').split("/").map { URLDecoder.decode(it, "UTF-8") }
        for (r in routes) {
            if (r.methode != methode || r.morceaux.size != parts.size) continue
            val params = mutableMapOf<String, String>()
            if (r.morceaux.indices.all { i ->
                    val m = r.morceaux[i]
                    if (m.startsWith("{")) { params[m.trim('{', '}')] = parts[i]; true } else m == parts[i]
                }) return r to params
        }
        return null
    }

    private fun servir(ex: HttpExchange) {
        var code = 200
        var reponse: Any?
        try {
            val (route, params) = trouver(ex.requestMethod, ex.requestURI.path)
                ?: throw Refus(404, "Introuvable : ${ex.requestMethod} ${ex.requestURI.path}")
            val req = Requete(ex, this, params)
            if (route.morceaux[0] == "api" && !route.public) req.compteRequis()
            reponse = synchronized(magasin) { route.h(req) }
        } catch (e: Refus) {
            code = e.code; reponse = JSONObject().put("error", e.message)
        } catch (e: Exception) {
            e.printStackTrace()
            code = 500; reponse = JSONObject().put("error", "Erreur du serveur : ${e.message}")
        }
        val (type, octets) = when (reponse) {
            is Octets -> reponse.type to reponse.donnees
            is JSONObject, is JSONArray -> "application/json; charset=utf-8" to reponse.toString().toByteArray()
            null, Unit -> "application/json; charset=utf-8" to "{}".toByteArray()
            else -> "application/json; charset=utf-8" to reponse.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (octets.isEmpty()) -1 else octets.size.toLong())
        ex.responseBody.use { it.write(octets) }
    }

    /** Démarre sur 127.0.0.1:port (0 : un port libre) ; rend le port pris. */
    fun demarrer(port: Int = 0): Int {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { ex -> ex.use { servir(it) } }
        http.start()
        this.http = http
        return http.address.port
    }

    fun arreter() { http?.stop(0); http = null }
    private var http: HttpServer? = null
}

/** Démarrage seul : `port` (8080 par défaut) puis le fichier de graine (stubs/graine.json par défaut). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8080
    val magasin = Magasin.depuis(JSONObject(File(args.getOrNull(1) ?: "stubs/graine.json").readText()))
    magasin.console = true
    Serveur(magasin).demarrer(port)
    println("Serveur de remplacement sur http://127.0.0.1:$port")
    for (c in magasin.comptes) println("  session de ${c.email} : session=${magasin.ouvrirSession(c)}")
    Thread.currentThread().join()
}
