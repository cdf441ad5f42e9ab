// Remplaçant du serveur de l'appli : écran du restaurant (t/{jeton}/…), attente, commandes de la caisse.
// La caisse (Zelty, Innovorder) et Uber n'existent pas ici : leurs envois arrivent par les routes caisse/{jeton}/…
// qu'elles appelleraient (webhook), et l'attente se calcule des commandes reçues.
// Restaurant.d : "commandes" les commandes de la caisse, une par objet {id, num, s (arrivée en cuisine, ms),
// e (prête, ms ; absente tant qu'elle est en cuisine), montant (centimes TTC), mode (SIT_IN|TAKE_AWAY|DELIVERY|
// DRIVE), source, boissons (que des boissons), client, orderStatus, items} ; "uberLivreur" les livreurs arrivés
// {id, at, name} ; "urgence" le dernier appel {nom, motif, at} ; "repas" les inscrits {jour, service, noms}.
// Lus s'ils existent : "valeurs" (réglages : objectifMin, orangeMin, repasActif, horaires {lundi: [{debut, fin,
// service}]}), "fermetures" {semaine, dates[{date}]}, "caisse", "ecranConfig", "urgenceVue".
package com.pelriza.serveur

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private const val MINUTE = 60_000.0
private const val PAS = 300_000L
private val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

/** Les champs de data.json que posent les autres parties : nom → fonction qui les ajoute à la réponse.
 *  Chaque partie s'y inscrit dans sa fonction routesX(), ex. donneesEcran["menage"] = { r, o -> o.put(…) }. */
val donneesEcran = linkedMapOf<String, (Restaurant, JSONObject) -> Unit>()

/** Les commandes reçues de la caisse (Restaurant.d "commandes"), par heure d'arrivée. */
fun commandesDe(r: Restaurant): List<JSONObject> = r.liste("commandes").objs().sortedBy { it.optLong("s") }

private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
private fun JSONObject.fin(): Long? = if (isNull("e")) null else optLong("e")
private fun JSONObject.boisson() = optBoolean("boissons") || optBoolean("dr")
private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
/** Jour de service d'un instant : il change à 5 h. */
private fun jourDe(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime().minusHours(5).toLocalDate()
private fun duJour(toutes: List<JSONObject>, j: LocalDate) =
    toutes.filter { it.optLong("s") in ms(j.atTime(5, 0)) until ms(j.plusDays(1).atTime(5, 0)) }

private class Fenetre(val jour: LocalDate, val periode: String, val debut: Long, val fin: Long)

/** Les services d'un jour : horaires des réglages, 11:30-14:30 et 18:30-22:30 à défaut ; aucun un jour fermé. */
private fun fenetres(r: Restaurant, jour: LocalDate): List<Fenetre> {
    val nom = JOURS[jour.dayOfWeek.value - 1]
    val f = r.d.optJSONObject("fermetures")
    val semaine = f?.optJSONArray("semaine")?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
    if (nom in semaine || f?.optJSONArray("dates").objs().any { it.optString("date") == jour.toString() }) return emptyList()
    val creneaux = r.d.optJSONObject("valeurs")?.optJSONObject("horaires")?.optJSONArray(nom)?.objs()
        ?: listOf(JSONObject().put("debut", "11:30").put("fin", "14:30").put("service", "midi"),
            JSONObject().put("debut", "18:30").put("fin", "22:30").put("service", "soir"))
    return creneaux.map { c ->
        Fenetre(jour, c.optString("service"), ms(jour.atTime(LocalTime.parse(c.optString("debut")))), ms(jour.atTime(LocalTime.parse(c.optString("fin")))))
    }.sortedBy { it.debut }
}

/** Attente de la 1re commande à l'instant t : âge de la plus ancienne commande en cuisine (hors boissons). */
private fun attenteA(cmds: List<JSONObject>, t: Long): Double =
    cmds.filter { !it.boisson() && it.optLong("s") <= t && (it.fin() ?: Long.MAX_VALUE) > t }
        .minOfOrNull { it.optLong("s") }?.let { (t - it) / MINUTE } ?: 0.0

private fun courbe(cmds: List<JSONObject>, de: Long, a: Long) = JSONArray().also { b ->
    var t = de
    while (t <= a) { b.put(attenteA(cmds, t)); t += PAS }
}

/** L'objet « ng » de data.json : attente en direct, résumé du service, fenêtre, prévision, historique. */
private fun attente(r: Restaurant, maintenant: Long): Pair<JSONObject, List<JSONObject>> {
    val toutes = commandesDe(r)
    val jour = jourDe(maintenant)
    val debutJour = ms(jour.atTime(5, 0))
    val cmds = toutes.filter { it.optLong("s") in debutJour..maintenant }
    val enCuisine = cmds.filter { !it.boisson() && it.fin() == null }
    val fs = fenetres(r, jour)
    val courante = fs.firstOrNull { maintenant in it.debut..it.fin }
    val prochaine = fs.firstOrNull { it.debut > maintenant }
    val derniere = fs.lastOrNull { it.fin < maintenant }
    val plage = (courante ?: derniere)?.let { it.debut..it.fin } ?: debutJour..maintenant
    val servies = cmds.filter { !it.boisson() && it.fin() != null && it.optLong("s") in plage }
        .map { (it.fin()!! - it.optLong("s")) / MINUTE }
    val ng = JSONObject().put("inRush", courante != null || enCuisine.isNotEmpty())
        .put("ordersInProgress", enCuisine.size).put("firstOrderWaitMin", attenteA(cmds, maintenant))
        .put("caisseReliee", r.d.has("caisse") || toutes.isNotEmpty())
    if (servies.isNotEmpty()) {
        ng.put("avgWaitMin", servies.average())
            .put("rushStats", JSONObject().put("count", servies.size).put("maxMin", servies.max()))
            .put("rushSummary", JSONObject().put("avgMin", servies.average()).put("maxMin", servies.max())
                .put("minMin", servies.min()).put("count", servies.size))
    }
    val historique = JSONArray()
    var t = maxOf(plage.first, cmds.minOfOrNull { it.optLong("s") } ?: maintenant)
    while (t <= minOf(maintenant, plage.last)) { historique.put(JSONObject().put("t", iso(t)).put("wait", attenteA(cmds, t))); t += 30_000 }
    ng.put("waitHistory", historique)
    (courante ?: prochaine ?: derniere)?.let { w ->
        val etat = when { w === courante -> "open"; w === prochaine -> "upcoming"; else -> "closed" }
        ng.put("window", JSONObject().put("start", iso(w.debut)).put("end", iso(w.fin)).put("period", w.periode).put("state", etat))
        // « Habituel » : moyenne, à la même heure, des mêmes jours des 4 semaines passées qui ont eu des commandes.
        val passes = (1..4).map { jour.minusWeeks(it.toLong()) }.map { it to duJour(toutes, it) }.filter { it.second.isNotEmpty() }
        if (passes.isNotEmpty()) {
            val courbes = passes.map { (j, cj) -> courbe(cj, w.debut - (ms(jour.atTime(5, 0)) - ms(j.atTime(5, 0))), w.fin - (ms(jour.atTime(5, 0)) - ms(j.atTime(5, 0)))) }
            val valeurs = JSONArray((0 until courbes[0].length()).map { i -> courbes.map { it.optDouble(i) }.average() })
            ng.put("forecast", JSONObject().put("start", iso(w.debut)).put("stepSec", PAS / 1000).put("values", valeurs)
                .put("scope", JOURS[jour.dayOfWeek.value - 1].let { if (passes.size == 1) "$it dernier" else "${passes.size} derniers ${it}s" }))
        }
    }
    return ng to cmds
}

/** Une commande telle que orders.json la donne : attente en minutes une fois prête. */
private fun commandeJson(c: JSONObject) = JSONObject(c.toString()).apply { c.fin()?.let { put("wait", (it - c.optLong("s")) / MINUTE) } }

fun Serveur.routesTablette() {
    val m = magasin
    route("GET", "t/{jeton}/data.json") { req ->
        val r = req.ecran()
        val maintenant = System.currentTimeMillis()
        val v = r.d.optJSONObject("valeurs") ?: JSONObject()
        val (ng, cmds) = attente(r, maintenant)
        val jour = jourDe(maintenant)
        val o = JSONObject().put("serverTime", maintenant)
            .put("seuils", JSONObject().put("objectif", v.optDouble("objectifMin", 7.0)).put("orange", v.optDouble("orangeMin", 5.0)))
            .put("ng", ng)
            .put("ngLog", JSONArray(cmds.map {
                JSONObject().put("id", it.optString("id")).put("orderNumber", it.opt("num")).put("startTime", iso(it.optLong("s")))
                    .put("endTime", it.fin()?.let(::iso) ?: JSONObject.NULL).put("drinksOnly", it.boisson())
            }))
            .put("fenetres", JSONArray((fenetres(r, jour) + fenetres(r, jour.plusDays(1))).map {
                JSONObject().put("jour", it.jour.toString()).put("periode", it.periode).put("debut", it.debut).put("fin", it.fin)
            }))
            .put("repasActif", v.optBoolean("repasActif", true))
            .put("repas", r.liste("repas"))
            .put("equipe", JSONArray(m.membres.filter { it.resto === r && it.role != "resto" }.map { it.compte.prenom }
                .filter { it.isNotBlank() }.distinct().sorted()))
            .put("uberLivreur", JSONArray(r.liste("uberLivreur").objs().filter { maintenant - it.optLong("at") < 600_000 }))
        r.d.optJSONObject("urgence")?.takeIf { maintenant - it.optLong("at") < 5 * 60_000 }?.let { o.put("urgence", it) }
        for (k in listOf("ecranConfig", "urgenceVue")) r.d.opt(k)?.let { o.put(k, it) }
        donneesEcran.values.forEach { it(r, o) }
        o
    }
    route("GET", "t/{jeton}/orders.json") { req ->
        val de = req.query["from"]?.toLongOrNull() ?: 0L
        val a = req.query["to"]?.toLongOrNull() ?: Long.MAX_VALUE
        JSONObject().put("orders", JSONArray(commandesDe(req.ecran()).filter { it.optLong("s") in de until a }.map(::commandeJson)))
    }
    // Les commandes arrivées depuis le lancement (b) et nouvelles ou prêtes depuis le dernier relevé (a).
    route("GET", "t/{jeton}/commandes.json") { req ->
        val dernier = req.query["a"]?.toLongOrNull() ?: 0L
        val lancement = req.query["b"]?.toLongOrNull() ?: 0L
        JSONObject().put("commandes", JSONArray(commandesDe(req.ecran())
            .filter { it.optLong("s") >= lancement && maxOf(it.optLong("s"), it.fin() ?: 0L) > dernier }.map(::commandeJson)))
    }
    // Les services passés (14 jours) : attente de la 1re commande toutes les 5 minutes.
    route("GET", "t/{jeton}/curves.json") { req ->
        val r = req.ecran()
        val toutes = commandesDe(r)
        val auj = jourDe(System.currentTimeMillis())
        val courbes = JSONArray()
        for (k in 1L..14L) {
            val j = auj.minusDays(k)
            val cj = duJour(toutes, j)
            for (w in fenetres(r, j)) if (cj.any { it.optLong("s") in w.debut..w.fin })
                courbes.put(JSONObject().put("period", w.periode).put("date", j.toString()).put("key", "$j-${w.periode}")
                    .put("buckets", courbe(cj, w.debut, w.fin)))
        }
        JSONObject().put("curves", courbes)
    }
    route("POST", "t/{jeton}/urgence") { req ->
        val r = req.ecran()
        r.d.put("urgence", JSONObject().put("nom", req.texte("nom").ifEmpty { "L'équipe" }).put("motif", req.texte("motif"))
            .put("at", System.currentTimeMillis()))
        JSONObject().put("ok", true)
    }
    route("POST", "t/{jeton}/repas/avant") { req ->
        val r = req.ecran()
        val nom = req.texte("nom").ifEmpty { throw Refus(400, "Choisis un prénom.") }
        val jour = req.texte("jour"); val service = req.texte("service")
        val e = r.liste("repas").objs().firstOrNull { it.optString("jour") == jour && it.optString("service") == service }
            ?: JSONObject().put("jour", jour).put("service", service).put("noms", JSONArray()).also { r.liste("repas").put(it) }
        val noms = e.getJSONArray("noms").let { a -> (0 until a.length()).map { a.getString(it) } }.filter { it != nom }
        e.put("noms", JSONArray(if (req.json.optBoolean("retirer")) noms else noms + nom))
        JSONObject().put("noms", e.getJSONArray("noms"))
    }
    // Webhook de la caisse : une commande nouvelle, ou une mise à jour (même id) comme sa fin « e ».
    route("POST", "caisse/{jeton}/commande") { req ->
        val r = req.ecran()
        val b = req.json
        val id = b.optString("id").ifEmpty { b.optString("num").ifEmpty { throw Refus(400, "Commande sans numéro.") } }
        val c = r.liste("commandes").objs().firstOrNull { it.optString("id") == id }
            ?: JSONObject().put("id", id).put("s", System.currentTimeMillis()).put("montant", 0).also { r.liste("commandes").put(it) }
        b.keys().forEach { k -> c.put(k, b.get(k)) }
        c.put("id", id)
        JSONObject().put("ok", true)
    }
    // Webhook d'Uber : un livreur est arrivé.
    route("POST", "caisse/{jeton}/uber") { req ->
        req.ecran().liste("uberLivreur").put(JSONObject().put("id", req.texte("id").ifEmpty { m.jeton() })
            .put("at", System.currentTimeMillis()).put("name", req.texte("name")))
        JSONObject().put("ok", true)
    }
}
