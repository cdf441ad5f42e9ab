// Remplaçant du serveur de l'appli : équipier, avis, messages.
// Données tenues dans Restaurant.d : "avisRecus" (avis arrivés du service d'avis, extérieur, par son webhook),
// "avisSorties" (départs et retours de la chasse aux avis), "objectifAvisMois" (objectif du mois, facultatif),
// "messages" (fil de l'équipe) et "vocaux" (clips des messages vocaux, en base64).
// donneesEquipe() en tire les champs avis, avisMonth, avisDernier et messages de data.json.
package com.pelriza.serveur

import java.time.Instant
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private fun objets(a: JSONArray): List<JSONObject> = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
private fun heure(ms: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
/** Jour de service d'un instant : la journée bascule à 5 h, comme jourService() de l'appli. */
private fun jourDe(ms: Long): String = heure(ms).minusHours(5).toLocalDate().toString()
private fun compteur() = JSONObject().put("n", 0).put("good", 0).put("bad", 0)
private fun ajouter(c: JSONObject, etoiles: Int) {
    c.put("n", c.getInt("n") + 1)
    if (etoiles >= 4) c.put("good", c.getInt("good") + 1) else c.put("bad", c.getInt("bad") + 1)
}

/** Avis reçus par jour de service d'un mois (« yyyy-MM ») : {jour: {n, good, bad}}. */
private fun Restaurant.parJour(mois: String): JSONObject {
    val jours = JSONObject()
    objets(liste("avisRecus")).forEach { a ->
        jourDe(a.getLong("at")).takeIf { it.startsWith(mois) }?.let { j ->
            ajouter(jours.optJSONObject(j) ?: compteur().also { jours.put(j, it) }, a.getInt("stars"))
        }
    }
    return jours
}

/** Prénoms de l'équipe du restaurant. */
private fun Magasin.equipe(r: Restaurant): List<String> =
    membres.filter { it.resto === r && it.role != "resto" }.map { it.compte.prenom }.filter { it.isNotBlank() }.distinct().sorted()

/** Champs de data.json tenus ici, calculés de ce qui a été posté ; ajoutés à `o`. */
fun donneesEquipe(r: Restaurant, o: JSONObject): JSONObject {
    val maintenant = System.currentTimeMillis()
    val jour = jourDe(maintenant)
    // Aujourd'hui par service (midi avant 16 h, soir après) ; les scans des retours du jour.
    val today = JSONObject().put("day", jour).put("midi", compteur()).put("soir", compteur()).put("scans", 0)
    val recus = objets(r.liste("avisRecus"))
    recus.filter { jourDe(it.getLong("at")) == jour }.forEach {
        ajouter(today.getJSONObject(if (heure(it.getLong("at")).hour in 5 until 16) "midi" else "soir"), it.getInt("stars"))
    }
    val sorties = objets(r.liste("avisSorties"))
    today.put("scans", sorties.filter { it.getString("type") == "retour" && jourDe(it.getLong("at")) == jour }.sumOf { it.getInt("scans") })
    // Nouveaux avis : ceux du dernier envoi du service d'avis.
    val avis = JSONObject().put("today", today).put("total", recus.size)
        .put("latest", JSONArray(recus.sortedByDescending { it.getLong("at") }.take(10)))
    recus.maxByOrNull { it.getLong("lot") }?.getLong("lot")?.let { lot ->
        val nouveaux = recus.filter { it.getLong("lot") == lot }
        avis.put("newAt", lot.toString()).put("newCount", nouveaux.size).put("newReviews", JSONArray(nouveaux))
            .put("newIds", JSONArray(nouveaux.map { it.get("id") }))
    }
    val mois = YearMonth.from(heure(maintenant).minusHours(5))
    val avisMonth = JSONObject().put("monthNewCount", recus.count { jourDe(it.getLong("at")).startsWith(mois.toString()) })
    r.d.optInt("objectifAvisMois").takeIf { it > 0 }?.let { g ->
        avisMonth.put("goal", g).put("dailyGoal", (g + mois.lengthOfMonth() - 1) / mois.lengthOfMonth())
    }
    val dernier = JSONObject()
    for (type in listOf("depart", "retour")) sorties.lastOrNull { it.getString("type") == type }?.let { dernier.put(type, it) }
    return o.put("avis", avis).put("avisMonth", avisMonth).put("avisDernier", dernier).put("messages", r.liste("messages"))
}

fun Serveur.routesEquipe() {
    val m = magasin
    fun noms(req: Requete) = JSONArray((req.json.optJSONArray("noms") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getString(it) } }.filter { it.isNotBlank() })

    // Service d'avis (extérieur) : il pousse les avis reçus, {avis: [{id, stars, text, at?}]}.
    route("POST", "api/webhooks/avis/{rid}", public = true) { req ->
        val r = m.resto(req.p("rid")) ?: throw Refus(404, "Restaurant introuvable.")
        val lot = System.currentTimeMillis()
        val recus = r.liste("avisRecus")
        val deja = objets(recus).map { it.get("id").toString() }.toSet()
        objets(req.json.optJSONArray("avis") ?: JSONArray()).filter { it.get("id").toString() !in deja }.forEach { a ->
            val etoiles = a.optInt("stars")
            if (etoiles !in 1..5) throw Refus(400, "Note d'avis invalide.")
            val at = a.optLong("at", lot)
            recus.put(JSONObject(a.toString()).put("at", at).put("lot", lot).put("dateAbs", Instant.ofEpochMilli(at).toString()))
        }
        JSONObject().put("ok", true)
    }
    // Provisoire, tant que l'écran du restaurant (RoutesTablette) ne sert pas data.json : ses champs d'ici.
    route("GET", "t/{jeton}/data.json") { req ->
        val r = req.ecran()
        donneesEquipe(r, JSONObject().put("serverTime", System.currentTimeMillis()).put("equipe", JSONArray(m.equipe(r))))
            .put("menage", menageDuJour(r))
    }
    route("POST", "t/{jeton}/avis/depart") { req ->
        req.ecran().liste("avisSorties").put(JSONObject().put("type", "depart").put("at", System.currentTimeMillis())
            .put("noms", noms(req)).put("manuel", req.json.optBoolean("manuel")))
        JSONObject().put("ok", true)
    }
    route("POST", "t/{jeton}/avis/retour") { req ->
        val noms = noms(req)
        // Les scans vont à ceux qui sont sortis : sans personne, le retour n'est pas noté.
        if (noms.length() == 0) throw Refus(400, "Personne n'est parti chercher des avis.")
        val scans = req.json.optInt("scans", -1)
        if (scans < 0) throw Refus(400, "Nombre de scans invalide.")
        req.ecran().liste("avisSorties").put(JSONObject().put("type", "retour").put("at", System.currentTimeMillis())
            .put("noms", noms).put("scans", scans))
        JSONObject().put("ok", true)
    }
    route("GET", "t/{jeton}/avis/mois.json") { req ->
        val mois = req.query["mois"] ?: YearMonth.now().toString()
        JSONObject().put("mois", mois).put("jours", req.ecran().parJour(mois))
    }

    // Messages : texte, ou vocal (clip en base64 dans « audio », durée « dur » en secondes).
    route("POST", "t/{jeton}/send") { req ->
        val r = req.ecran()
        val audio = req.json.optString("audio")
        val texte = req.texte("text")
        if (texte.isEmpty() && audio.isEmpty()) throw Refus(400, "Message vide.")
        val id = m.jeton(8)
        val msg = JSONObject().put("id", id).put("manager", req.json.optBoolean("manager"))
            .put("from", req.texte("from")).put("ts", System.currentTimeMillis())
        if (audio.isNotEmpty()) {
            r.objet("vocaux").put(id, audio)
            msg.put("kind", "voice").put("dur", req.json.optDouble("dur", 0.0))
        } else msg.put("kind", "text").put("text", texte)
        r.liste("messages").put(msg)
        JSONObject().put("id", id)
    }
    route("GET", "t/{jeton}/messages.json") { req ->
        val r = req.ecran()
        val jour = req.query["jour"]
        JSONObject().put("equipe", JSONArray(m.equipe(r)))
            .put("messages", JSONArray(objets(r.liste("messages")).filter { jour == null || jourDe(it.getLong("ts")) == jour }))
    }
    route("GET", "t/{jeton}/vocal/{id}") { req ->
        val clip = req.ecran().objet("vocaux").optString(req.p("id")).ifEmpty { throw Refus(404, "Message vocal introuvable.") }
        Octets("audio/mp4", Base64.getDecoder().decode(clip))
    }
}
