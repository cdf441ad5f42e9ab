// Remplaçant du serveur de l'appli : statistiques, ventes, masse salariale.
// Les ventes se calculent des commandes que la caisse a envoyées (Restaurant.d "commandes", posées par le webhook
// de la caisse, voir RoutesTablette : {id, num, s ms, e ms, montant centimes TTC, mode, source, boissons}).
// Le logiciel de paie (planning) n'existe pas ici : il envoie ses plannings par la route paie/{jeton}/planning
// qu'il appellerait, gardés dans Restaurant.d "paie" {coutHeure (centimes), shifts[{date, prenom, debut, fin}]}.
// Jour de service : il change à 5 h ; le soir commence à 16 h ; montants en centimes TTC, sauf la masse salariale
// (CA hors taxes, TVA 10 %). L'appli calcule elle-même prévisions, comparaisons et indices.
package com.pelriza.serveur

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private const val SOIR_A = 960
private val JOURS_NOMS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")
private val MODES = mapOf("SIT_IN" to "sur_place", "TAKE_AWAY" to "emporter", "DELIVERY" to "livraison", "DRIVE" to "drive")

private fun JSONArray?.objets(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
private fun heureDe(ms: Long): LocalDateTime = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDateTime()
private fun ms(t: LocalDateTime) = t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
private fun jourDe(ms: Long): LocalDate = heureDe(ms).minusHours(5).toLocalDate()
private fun minuteDe(ms: Long) = heureDe(ms).let { it.hour * 60 + it.minute }
/** Le service d'une commande : le soir va de 16 h à 5 h du matin. */
private fun serviceDe(ms: Long) = if ((minuteDe(ms) + 1140) % 1440 >= SOIR_A - 300) "soir" else "midi"
private fun ventesDe(r: Restaurant) = r.liste("commandes").objets()
private fun duJour(cmds: List<JSONObject>, j: LocalDate) = cmds.filter { jourDe(it.optLong("s")) == j }
private fun total(cmds: List<JSONObject>) = JSONObject().put("n", cmds.size).put("ca", cmds.sumOf { it.optInt("montant") })
private fun date(t: String?, defaut: LocalDate) = t?.takeIf { it.isNotBlank() }?.let { LocalDate.parse(it) } ?: defaut
private fun aujourdhui() = jourDe(System.currentTimeMillis())

/** Regroupe des commandes par clé, avec leur nombre et leur CA ; `cle` sous le nom `nom`. */
private fun <K> grouper(cmds: List<JSONObject>, nom: String, cle: (JSONObject) -> K) =
    cmds.groupBy(cle).map { (k, l) -> total(l).put(nom, k) }

/** Commandes par heure, dans l'ordre de la journée de service (5 h → 4 h). */
private fun parHeure(cmds: List<JSONObject>) =
    JSONArray(grouper(cmds, "h") { heureDe(it.optLong("s")).hour }.sortedBy { (it.optInt("h") + 19) % 24 })

/** Commandes par quart d'heure : `m` la minute du jour où le quart commence. */
private fun parQuart(cmds: List<JSONObject>) = JSONArray(grouper(cmds, "m") { minuteDe(it.optLong("s")) / 15 * 15 })

private fun estLivraison(c: JSONObject) = c.optString("mode") == "DELIVERY"

/** La caisse est reliée dès qu'elle a envoyé des commandes (ou qu'un lien est enregistré). */
private fun source(r: Restaurant): Any = if (ventesDe(r).isEmpty() && !r.d.has("caisse")) JSONObject.NULL
    else JSONObject().put("statut", "ok").put("historiqueComplet", true)

private fun ferme(r: Restaurant, d: LocalDate): Boolean {
    val f = r.d.optJSONObject("fermetures") ?: return false
    return f.optJSONArray("dates").objets().any { it.optString("date") == d.toString() } ||
        (f.optJSONArray("semaine")?.let { a -> (0 until a.length()).any { a.optString(it) == JOURS_NOMS[d.dayOfWeek.value - 1] } } ?: false)
}

// ── Paie ──
private fun paie(r: Restaurant) = r.d.optJSONObject("paie")
private fun shifts(r: Restaurant, d: LocalDate) = paie(r)?.optJSONArray("shifts").objets().filter { it.optString("date") == d.toString() }
private fun minutes(s: JSONObject): Int {
    val debut = LocalTime.parse(s.optString("debut")).toSecondOfDay() / 60
    val fin = LocalTime.parse(s.optString("fin")).toSecondOfDay() / 60
    return (fin - debut + 1440) % 1440
}
/** Minutes planifiées d'un jour, null sans planning ce jour-là. */
private fun minutesPlan(r: Restaurant, d: LocalDate) = shifts(r, d).takeIf { it.isNotEmpty() }?.sumOf(::minutes)
private fun cout(r: Restaurant, d: LocalDate) = Math.round((minutesPlan(r, d) ?: 0) / 60.0 * (paie(r)?.optInt("coutHeure") ?: 0)).toInt()
private fun caHT(r: Restaurant, d: LocalDate) = Math.round(duJour(ventesDe(r), d).sumOf { it.optInt("montant") } / 1.1).toInt()
/** Part de masse salariale visée, en % du CA HT (l'appli prend la même sans réglage). */
const val CIBLE = 18.0

/** CA HT attendu d'un jour : le vrai s'il est passé, sinon la moyenne des 4 mêmes jours de semaine d'avant. */
private fun caPrevu(r: Restaurant, d: LocalDate, auj: LocalDate): Int {
    if (d < auj) return caHT(r, d)
    var j = d; while (!j.isBefore(auj)) j = j.minusWeeks(1)
    val vus = (0L until 4L).map { caHT(r, j.minusWeeks(it)) }.filter { it > 0 }
    return if (vus.isEmpty()) 0 else vus.sum() / vus.size
}

/** Masse salariale prévue du jour : coût de son planning sur le CA HT attendu, en % ; null sans l'un ou l'autre. */
fun masseDuJour(r: Restaurant): Double? {
    val auj = aujourdhui()
    val ca = caPrevu(r, auj, auj)
    return if (minutesPlan(r, auj) == null || ca <= 0) null else cout(r, auj) * 100.0 / ca
}

/** Planning d'une suite de jours : chaque jour, puis le total (heures planifiées, conseillées, masse prévue et réelle). */
private fun planning(r: Restaurant, jours: List<LocalDate>, auj: LocalDate): Pair<JSONArray, JSONObject> {
    val coutHeure = paie(r)?.optInt("coutHeure") ?: 0
    val lignes = jours.map { d ->
        val ca = if (ferme(r, d)) 0 else caPrevu(r, d, auj)
        val conseil = if (coutHeure > 0) Math.round(ca * CIBLE / 100 / coutHeure * 60).toInt() else 0
        JSONObject().put("date", d.toString()).put("passe", d < auj).put("ferme", ferme(r, d)).put("caPrevu", ca)
            .put("minutesPlan", minutesPlan(r, d) ?: JSONObject.NULL).put("minutesConseil", conseil)
    }
    val planifies = lignes.filter { !it.isNull("minutesPlan") }
    fun pct(cout: Int, ca: Int): Any = if (ca > 0) cout * 100.0 / ca else JSONObject.NULL
    val passes = jours.filter { it < auj && caHT(r, it) > 0 }
    val tot = JSONObject().put("minutesPlan", planifies.sumOf { it.optInt("minutesPlan") })
        .put("minutesConseil", lignes.sumOf { it.optInt("minutesConseil") })
        .put("minutesConseilPlanifies", planifies.sumOf { it.optInt("minutesConseil") })
        .put("joursPlanifies", planifies.size)
        .put("msPrevue", pct(jours.sumOf { cout(r, it) }, lignes.sumOf { it.optInt("caPrevu") }))
        .put("msReel", pct(passes.sumOf { cout(r, it) }, passes.sumOf { caHT(r, it) }))
    return JSONArray(lignes) to tot
}

fun Serveur.routesStats() {
    // Ventes par jour de service (midi, soir, part livrée), et leur répartition sur la période affichée (rdu-rau).
    route("GET", "api/manager/restaurants/{rid}/ventes") { req ->
        val r = req.resto()
        val auj = aujourdhui()
        val du = date(req.query["du"], auj); val au = date(req.query["au"], auj)
        val parJour = ventesDe(r).groupBy { jourDe(it.optLong("s")) }.filterKeys { it in du..au }.toSortedMap()
        val jours = JSONArray(parJour.map { (j, cs) ->
            JSONObject().put("date", j.toString()).put("midi", total(cs.filter { serviceDe(it.optLong("s")) == "midi" }))
                .put("soir", total(cs.filter { serviceDe(it.optLong("s")) == "soir" })).put("liv", total(cs.filter(::estLivraison)))
        })
        val rdu = date(req.query["rdu"], du); val rau = date(req.query["rau"], au)
        val periode = ventesDe(r).filter { jourDe(it.optLong("s")) in rdu..rau }
        val repartition = JSONObject().put("heures", parHeure(periode))
            .put("modes", JSONArray(grouper(periode, "cle") { MODES[it.optString("mode")] ?: "autre" }.sortedByDescending { it.optInt("ca") }))
            .put("sources", JSONArray(grouper(periode, "cle") { it.optString("source").ifEmpty { "caisse" }.lowercase() }.sortedByDescending { it.optInt("ca") }))
            .put("jours", periode.map { jourDe(it.optLong("s")) }.distinct().size)
        JSONObject().put("jours", jours).put("repartition", repartition).put("source", source(r))
    }

    // Attente chronométrée par jour et service d'un mois : commandes prêtes hors boissons ; lentes = au-delà de l'objectif.
    route("GET", "api/restaurants/{rid}/calendar") { req ->
        val r = req.resto()
        val mois = req.query["month"] ?: aujourdhui().toString().take(7)
        val objectif = r.d.optJSONObject("valeurs")?.optDouble("objectifMin", 7.0) ?: 7.0
        val prets = ventesDe(r).filter { it.has("e") && !it.isNull("e") && !it.optBoolean("boissons") && !it.optBoolean("dr") }
            .filter { jourDe(it.optLong("s")).toString().startsWith(mois) }
        JSONArray(prets.groupBy { jourDe(it.optLong("s")) to serviceDe(it.optLong("s")) }.toSortedMap(compareBy({ it.first }, { it.second }))
            .map { (cle, cs) ->
                val attentes = cs.map { (it.optLong("e") - it.optLong("s")) / 60_000.0 }
                JSONObject().put("date", cle.first.toString()).put("period", cle.second).put("count", cs.size)
                    .put("avgMin", attentes.average()).put("maxMin", attentes.max()).put("slowCount", attentes.count { it > objectif })
            })
    }

    // Le jour de service en cours face au même jour `jours` plus tôt : à la même heure et sur toute la journée.
    route("GET", "api/manager/restaurants/{rid}/ventes-direct") { req ->
        val r = req.resto()
        val n = req.query["jours"]?.toLongOrNull() ?: 7L
        val maintenant = System.currentTimeMillis()
        val auj = duJour(ventesDe(r), jourDe(maintenant))
        val avant = duJour(ventesDe(r), jourDe(maintenant).minusDays(n))
        val memeHeure = ms(heureDe(maintenant).minusDays(n))
        val libelle = when (n) { 7L -> "la semaine dernière"; 364L -> "l'an dernier"; else -> "il y a ${n / 7} semaines" }
        JSONObject().put("direct", JSONObject().put("maj", maintenant).put("comparaison", libelle).put("enAttenteCloture", false)
            .put("aujourdhui", total(auj))
            .put("semaineDerniere", JSONObject().put("memeHeure", total(avant.filter { it.optLong("s") <= memeHeure })).put("total", total(avant)))
            .put("heures", parHeure(auj)).put("heuresAvant", parHeure(avant)))
    }

    // Un jour par quart d'heure, et le même jour de la semaine d'avant.
    route("GET", "api/manager/restaurants/{rid}/ventes-jour") { req ->
        val r = req.resto()
        val j = date(req.query["date"], aujourdhui())
        val quarts = parQuart(duJour(ventesDe(r), j))
        JSONObject().put("journee", JSONObject().put("quarts", quarts).put("jour", quarts).put("soirA", SOIR_A)
            .put("avant", parQuart(duJour(ventesDe(r), j.minusDays(7)))))
    }

    // Masse salariale : coût du planning par jour face au CA HT ; rien tant que la paie n'a rien envoyé.
    route("GET", "api/manager/restaurants/{rid}/masse-salariale") { req ->
        val r = req.resto()
        if (paie(r) == null) return@route JSONObject()
        val maintenant = System.currentTimeMillis()
        val auj = jourDe(maintenant)
        val du = date(req.query["du"], auj); val au = date(req.query["au"], auj)
        val jours = generateSequence(du) { it.plusDays(1) }.takeWhile { it <= au }.toList()
        val faits = jours.filter { it <= auj && (cout(r, it) > 0 || caHT(r, it) > 0) }
            .map { JSONObject().put("date", it.toString()).put("cout", cout(r, it)).put("ca", caHT(r, it)) }
        val avenir = jours.filter { it > auj && cout(r, it) > 0 }.map { JSONObject().put("date", it.toString()).put("cout", cout(r, it)) }
        val coutAuj = cout(r, auj); val caAuj = caHT(r, auj)
        // Le jour est terminé quand tous ses horaires le sont (une fin avant le début tombe le lendemain).
        val fins = shifts(r, auj).map { ms(auj.atTime(LocalTime.parse(it.optString("debut")))) + minutes(it) * 60_000L }
        JSONObject().put("masse", JSONObject().put("jours", JSONArray(faits)).put("avenir", JSONArray(avenir))
            .put("aujourdhui", JSONObject().put("cout", coutAuj).put("ca", caAuj).put("pourcentage", if (caAuj > 0) coutAuj * 100.0 / caAuj else JSONObject.NULL))
            .put("cible", CIBLE)
            .put("jour", auj.toString()).put("jourTermine", fins.isNotEmpty() && fins.all { it <= maintenant }))
    }

    // Planning de la semaine `decale` (0 : celle du jour) et, avec `mois`, le total de ce mois.
    route("GET", "api/manager/restaurants/{rid}/masse-salariale/planning") { req ->
        val r = req.resto()
        val auj = aujourdhui()
        val p = JSONObject().put("coutHeure", paie(r)?.opt("coutHeure") ?: JSONObject.NULL)
        if (paie(r) != null) {
            val lundi = auj.with(DayOfWeek.MONDAY).plusWeeks(req.query["decale"]?.toLongOrNull() ?: 0L)
            val (jours, tot) = planning(r, (0L..6L).map { lundi.plusDays(it) }, auj)
            p.put("semaine", JSONObject().put("jours", jours).put("total", tot))
            req.query["mois"]?.let { m ->
                val debut = LocalDate.parse("$m-01")
                p.put("mois", JSONObject().put("total", planning(r, (0 until debut.lengthOfMonth()).map { debut.plusDays(it.toLong()) }, auj).second))
            }
        }
        JSONObject().put("planning", p)
    }

    // Webhook du logiciel de paie : les plannings de quelques jours (remplacent ceux de ces jours) et le coût d'une heure.
    route("POST", "paie/{jeton}/planning") { req ->
        val r = req.ecran()
        val paie = r.objet("paie")
        req.json.opt("coutHeure")?.let { paie.put("coutHeure", it) }
        val nouveaux = req.json.optJSONArray("shifts").objets()
        val dates = nouveaux.map { it.optString("date") }.toSet()
        paie.put("shifts", JSONArray(paie.optJSONArray("shifts").objets().filter { it.optString("date") !in dates } + nouveaux))
        JSONObject().put("ok", true)
    }

    // Pertes d'une période (du-au) et de la précédente (adu-aau), depuis celles de l'équipe (Restaurant.d "pertes",
    // voir RoutesRuptures : {jour, cout en euros ou null sans prix}).
    route("GET", "api/manager/restaurants/{rid}/pertes/resume") { req ->
        val pertes = req.resto().liste("pertes").objets()
        fun entre(du: String?, au: String?) = pertes.filter { it.optString("jour") in (du ?: "")..(au ?: "") }
        fun cout(l: List<JSONObject>) = l.sumOf { it.optDouble("cout").takeIf { c -> !c.isNaN() } ?: 0.0 }
        val periode = entre(req.query["du"], req.query["au"])
        JSONObject().put("nb", periode.size).put("sansPrix", periode.count { it.optDouble("cout").isNaN() }).put("cout", cout(periode))
            .put("avant", JSONObject().put("cout", cout(entre(req.query["adu"], req.query["aau"]))))
    }

    // Adresse de l'écran interrogée entre deux instants : les commandes arrivées, avec leur attente une fois prêtes.
    route("GET", "t/{jeton}") { req ->
        val de = req.query["since"]?.toLongOrNull() ?: 0L
        val a = req.query["until"]?.toLongOrNull() ?: Long.MAX_VALUE
        JSONObject().put("orders", JSONArray(ventesDe(req.ecran()).filter { it.optLong("s") in de until a }.map { c ->
            JSONObject(c.toString()).apply { if (c.has("e") && !c.isNull("e")) put("wait", (c.optLong("e") - c.optLong("s")) / 60_000.0) }
        }))
    }
}
