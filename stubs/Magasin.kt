// Remplaçant du serveur de l'appli : l'état en mémoire (comptes, sessions, restaurants, membres, boîte d'envoi).
package com.pelriza.serveur

import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

class Compte(val id: Int, var email: String, var motDePasse: String?, var prenom: String = "", var admin: Boolean = false) {
    /** Préférences de notification du compte, {cle: bool} (api/manager/notifications). */
    val notifs = JSONObject()
}

/** Un restaurant ; `d` garde les données de chaque partie de l'appli (réglages, commandes, ménage…). */
class Restaurant(val id: String, var nom: String, var ville: String, val jeton: String) {
    val d = JSONObject()
    /** Tableau de `d` sous `cle`, créé au besoin. */
    fun liste(cle: String): JSONArray = d.optJSONArray(cle) ?: JSONArray().also { d.put(cle, it) }
    /** Objet de `d` sous `cle`, créé au besoin. */
    fun objet(cle: String): JSONObject = d.optJSONObject(cle) ?: JSONObject().also { d.put(cle, it) }
}

class Membre(val compte: Compte, val resto: Restaurant, var role: String, var droits: List<String>? = null, var ecran: String? = null)

class Magasin {
    val comptes = mutableListOf<Compte>()
    val restaurants = mutableListOf<Restaurant>()
    val membres = mutableListOf<Membre>()
    val sessions = mutableMapOf<String, Compte>()
    /** E-mails « envoyés » : codes et invitations, montrés sur la console et gardés ici. */
    val boite = mutableListOf<JSONObject>()
    val codes = mutableMapOf<String, Pair<String, Long>>()
    val tickets = mutableMapOf<String, String>()
    /** Dernière version Android publiée (api/android-version). */
    var version = JSONObject().put("versionCode", 1).put("versionName", "1.0").put("url", "")
    var console = false
    private val hasard = SecureRandom()

    fun jeton(n: Int = 12): String = (1..n).joinToString("") { "0123456789abcdef"[hasard.nextInt(16)].toString() }
    fun chiffres(n: Int): String = (1..n).joinToString("") { hasard.nextInt(10).toString() }

    fun compte(email: String): Compte? = comptes.firstOrNull { it.email == email.trim().lowercase() }
    fun nouveauCompte(email: String, mdp: String? = null): Compte =
        Compte((comptes.maxOfOrNull { it.id } ?: 0) + 1, email.trim().lowercase(), mdp).also { comptes.add(it) }
    fun resto(id: String): Restaurant? = restaurants.firstOrNull { it.id == id }
    fun restoParJeton(jeton: String): Restaurant? = restaurants.firstOrNull { it.jeton == jeton }
    fun nouveauResto(id: String, nom: String, ville: String): Restaurant = Restaurant(id, nom, ville, jeton()).also { restaurants.add(it) }
    fun membresDe(c: Compte): List<Membre> = membres.filter { it.compte === c }

    fun ouvrirSession(c: Compte): String = jeton(24).also { sessions[it] = c }

    fun envoyer(a: String, objet: String, texte: String, extra: JSONObject = JSONObject()) {
        val mail = extra.put("a", a).put("objet", objet).put("texte", texte)
        boite.add(mail)
        if (console) println("✉ à $a — $objet : $texte")
    }

    /** Adresse de l'écran d'un restaurant, tirée de l'origine de la requête. */
    fun ecranUrl(r: Restaurant, hote: String) = "$hote/t/${r.jeton}"

    /** Le restaurant tel que l'appli le lit dans /me et equipe/restaurants. */
    fun restoJson(m: Membre, hote: String): JSONObject {
        val r = m.resto
        val o = JSONObject().put("id", r.id).put("name", r.nom).put("city", r.ville).put("role", m.role)
            .put("ecranUrl", ecranUrl(r, hote)).put("ecranUrlComplet", ecranUrl(r, hote))
        m.ecran?.let { o.put("ecran", it) }
        m.droits?.let { o.put("droits", JSONArray(it)) }
        r.d.optJSONObject("infos")?.let { i -> i.keys().forEach { k -> o.put(k, i.get(k)) } }
        return o
    }

    companion object {
        /** Graine : {comptes:[{email, motDePasse, prenom, admin}], restaurants:[{id, nom, ville, d}],
         *  membres:[{email, restaurant, role, droits?, ecran?}], version?: {versionCode, versionName, url}}. */
        fun depuis(g: JSONObject): Magasin {
            val m = Magasin()
            g.optJSONArray("comptes")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { c ->
                m.nouveauCompte(c.getString("email"), c.optString("motDePasse").ifEmpty { null }).apply {
                    prenom = c.optString("prenom"); admin = c.optBoolean("admin")
                }
            } }
            g.optJSONArray("restaurants")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { r ->
                m.nouveauResto(r.getString("id"), r.getString("nom"), r.optString("ville")).apply {
                    r.optJSONObject("d")?.let { x -> x.keys().forEach { k -> d.put(k, x.get(k)) } }
                }
            } }
            g.optJSONArray("membres")?.let { a -> for (i in 0 until a.length()) a.getJSONObject(i).let { x ->
                m.membres.add(Membre(m.compte(x.getString("email"))!!, m.resto(x.getString("restaurant"))!!, x.getString("role"),
                    x.optJSONArray("droits")?.let { d -> (0 until d.length()).map { d.getString(it) } }, x.optString("ecran").ifEmpty { null }))
            } }
            g.optJSONObject("version")?.let { m.version = it }
            return m
        }
    }
}
