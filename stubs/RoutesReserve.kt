// Remplaçant du serveur de l'appli : réserve. La fiche (zones et articles avec leur minimum), le jour en cours
// (quantités comptées, montées, en rupture, produits en plus), le stock d'en bas, les descentes et leurs
// statistiques, tout est gardé dans `d.reserve` du restaurant et calculé d'après ce que l'appli envoie.
package com.pelriza.serveur

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

private fun Restaurant.reserve(): JSONObject = objet("reserve")
private fun JSONObject.liste(cle: String): JSONArray = optJSONArray(cle) ?: JSONArray().also { put(cle, it) }
private fun JSONObject.objet(cle: String): JSONObject = optJSONObject(cle) ?: JSONObject().also { put(cle, it) }
private fun JSONArray.objets(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** Jour de service d'un instant : la journée change à 5 h. */
private fun jourDe(ms: Long): LocalDate = Instant.ofEpochMilli(ms - 5 * 3_600_000L).atZone(ZoneId.systemDefault()).toLocalDate()

/** Le jour de la réserve ; un nouveau jour de service ou une descente terminée repart d'un jour vide. */
private fun JSONObject.jour(): JSONObject {
    val aujourdhui = jourDe(System.currentTimeMillis()).toString()
    optJSONObject("jour")?.takeIf { it.optString("date") == aujourdhui }?.let { return it }
    return JSONObject().put("date", aujourdhui).put("items", JSONObject()).put("extras", JSONObject()).also { put("jour", it) }
}

private fun JSONObject.articles(): List<JSONObject> = liste("zones").objets().flatMap { it.liste("items").objets() }

/** Prévision du jour, d'après les commandes de la caisse : commandesPrevues, la moyenne du même jour des quatre
 *  semaines passées qui en ont eu (ok false sans aucune), et facteurFamille.global, cette moyenne sur celle d'une
 *  journée de ces semaines qui a eu des commandes. */
private fun prevision(r: Restaurant): JSONObject {
    val parJour = commandesDe(r).groupingBy { jourDe(it.optLong("s")) }.eachCount()
    val aujourdhui = jourDe(System.currentTimeMillis())
    val memesJours = (1..4L).mapNotNull { parJour[aujourdhui.minusWeeks(it)] }
    if (memesJours.isEmpty()) return JSONObject().put("ok", false)
    val journee = parJour.filterKeys { it >= aujourdhui.minusWeeks(4) && it < aujourdhui }.values.average()
    return JSONObject().put("ok", true).put("commandesPrevues", Math.round(memesJours.average()))
        .put("facteurFamille", JSONObject().put("global", memesJours.average() / journee))
}

private fun facteur(r: Restaurant): Double = prevision(r).optJSONObject("facteurFamille")?.optDouble("global") ?: 1.0

/** Besoin du jour : le minimum de l'article, relevé (jamais baissé) par le [facteur] de la prévision, comme l'appli. */
private fun besoin(a: JSONObject, facteur: Double): Int =
    if (a.has("groupe") && a.has("kg")) 0 else maxOf(0, a.optInt("cible"), Math.round(a.optInt("cible") * facteur).toInt())

private fun Requete.de(): String = texte("from").ifEmpty { "Quelqu'un" }

private fun quantites(r: Restaurant) = facteur(r).let { f -> JSONObject().put("zones", JSONArray(r.reserve().liste("zones").objets().map { z ->
    JSONObject().put("nom", z.optString("nom")).put("items", JSONArray(z.liste("items").objets().map { a ->
        JSONObject().put("id", a.optString("id")).put("name", a.optString("name")).put("cible", a.optInt("cible")).put("auto", besoin(a, f)).put("facteur", f)
    }))
})) }

private fun moyenne(l: List<Long>): Any = if (l.isEmpty()) JSONObject.NULL else l.average()

/** Chiffres d'une liste de remplissages : nombre, temps moyens, part sans oubli. */
private fun bilan(l: List<JSONObject>): JSONObject {
    fun total(d: JSONObject) = d.optLong("fin") - (if (d.has("compteDebut")) d.optLong("compteDebut") else d.optLong("debut"))
    fun oublis(d: JSONObject) = d.liste("oublies").length() + d.liste("ajouts").length()
    val comptages = l.filter { it.has("compteDebut") && it.has("compteFin") }.map { it.optLong("compteFin") - it.optLong("compteDebut") }
    return JSONObject().put("fois", l.size).put("tempsMoyen", moyenne(l.map { total(it) }))
        .put("sansOubli", if (l.isEmpty()) JSONObject.NULL else Math.round(100.0 * l.count { oublis(it) == 0 } / l.size))
        .put("comptageMoyen", moyenne(comptages)).put("descenteMoyenne", moyenne(l.map { it.optLong("fin") - it.optLong("debut") }))
        .put("oublis", l.sumOf { oublis(it) })
        .put("detail", JSONArray(l.map { d ->
            JSONObject().put("debut", d.optLong("compteDebut", d.optLong("debut"))).put("total", total(d))
                .put("comptage", if (d.has("compteDebut") && d.has("compteFin")) d.optLong("compteFin") - d.optLong("compteDebut") else JSONObject.NULL)
                .put("descente", d.optLong("fin") - d.optLong("debut")).put("produits", d.optInt("produits"))
                .put("texte", d.optString("texte")).put("oublis", oublis(d))
        }))
}

fun Serveur.routesReserve() {
    route("GET", "t/{jeton}/reserve/etat.json") { req ->
        val rv = req.ecran().reserve()
        val stock = rv.objet("stock")
        val zones = JSONArray(rv.liste("zones").objets().map { z ->
            JSONObject().put("nom", z.optString("nom")).put("items", JSONArray(z.liste("items").objets().map { a ->
                val bas = stock.optString(a.optString("ref").ifEmpty { a.optString("name") }).ifEmpty { null }
                JSONObject(a.toString()).put("bas", bas ?: JSONObject.NULL).put("bas0", bas == "0")
            }))
        })
        val dansFiche = rv.articles().map { it.optString("ref").ifEmpty { it.optString("name") } }.toSet()
        val autres = rv.liste("catalogue").objets().filter { it.optString("name") !in dansFiche }.map { p ->
            val bas = stock.optString(p.optString("name")).ifEmpty { null }
            JSONObject(p.toString()).put("bas", bas ?: JSONObject.NULL).put("zero", bas == "0")
        }
        JSONObject().put("fiche", JSONObject().put("zones", zones).put("groupes", rv.objet("groupes")))
            .put("prevision", prevision(req.ecran())).put("enRupture", rv.liste("rupture"))
            .put("jour", rv.jour()).put("autres", JSONArray(autres))
    }
    route("POST", "t/{jeton}/reserve/set") { req ->
        val rv = req.ecran().reserve()
        val id = req.texte("id")
        val a = rv.articles().firstOrNull { it.optString("id") == id } ?: throw Refus(404, "Article inconnu.")
        val l = rv.jour().objet("items").objet(id)
        if (!l.has("qty")) l.put("qty", besoin(a, facteur(req.ecran())))
        for (k in listOf("qty", "monte", "indispo")) if (req.json.has(k)) l.put(k, req.json.get(k))
        if (req.json.optBoolean("monte")) {
            l.put("by", req.de())
            rv.liste("sorties").put(JSONObject().put("id", id).put("name", a.optString("name")).put("qty", l.optInt("qty"))
                .put("par", req.de()).put("at", System.currentTimeMillis()).put("jour", rv.jour().optString("date")))
        }
        val rupture = rv.liste("rupture")
        val dedans = (0 until rupture.length()).firstOrNull { rupture.optString(it) == id }
        if (req.json.optBoolean("indispo") && dedans == null) rupture.put(id)
        if (req.json.optBoolean("dispo") && dedans != null) rupture.remove(dedans)
        JSONObject().put("ok", true)
    }
    route("POST", "t/{jeton}/reserve/extra") { req ->
        val rv = req.ecran().reserve()
        val nom = req.texte("name").ifEmpty { throw Refus(400, "Nom du produit manquant.") }
        val x = rv.jour().objet("extras").objet(nom).put("name", nom)
        for (k in listOf("qty", "monte", "indispo")) if (req.json.has(k)) x.put(k, req.json.get(k))
        if (req.json.optBoolean("monte")) x.put("by", req.de())
        JSONObject().put("ok", true)
    }
    route("GET", "t/{jeton}/reserve/journal.json") { req ->
        val rv = req.ecran().reserve()
        val jour = rv.jour().optString("date")
        JSONObject().put("sorties", JSONArray(rv.liste("sorties").objets().filter { it.optString("jour") == jour }.reversed()))
    }
    route("GET", "t/{jeton}/reserve/descentes.json") { req ->
        val rv = req.ecran().reserve()
        val depuis = System.currentTimeMillis() - 30 * 86_400_000L
        val parPersonne = rv.liste("descentes").objets().filter { it.optLong("fin") >= depuis }.groupBy { it.optString("par") }
            .map { (par, l) -> bilan(l).put("par", par).apply { remove("detail") } }
        JSONObject().put("enCours", rv.opt("enCours") ?: JSONObject.NULL).put("dernier", rv.opt("dernier") ?: JSONObject.NULL)
            .put("parPersonne", JSONArray(parPersonne)).put("descentes", JSONArray(rv.liste("descentes").objets().reversed()))
    }
    route("POST", "t/{jeton}/reserve/descente") { req ->
        val rv = req.ecran().reserve()
        val maintenant = System.currentTimeMillis()
        if (req.texte("action") == "debut") {
            rv.put("enCours", JSONObject().put("debut", maintenant).put("par", req.de()))
            return@route JSONObject().put("ok", true)
        }
        if (req.texte("action") != "fin") throw Refus(400, "Action inconnue.")
        val j = rv.jour()
        fun lignes(cle: String) = req.json.optJSONArray(cle)?.objets().orEmpty()
        fun texte(l: List<JSONObject>) = l.joinToString(", ") { it.optString("nom") + " × " + it.optInt("qty") }
        fun court(l: List<JSONObject>) = JSONArray(l.map { JSONObject().put("nom", it.optString("nom")).put("qty", it.optInt("qty")) })
        val demandes = lignes("demandes")
        val plus = lignes("extras").filter { it.optBoolean("monte") }
        val remontes = demandes.filter { it.optBoolean("monte") } + plus
        val oublies = demandes.filter { !it.optBoolean("monte") && !it.optBoolean("indispo") }
        val vides = demandes.filter { !it.optBoolean("monte") && it.optBoolean("indispo") }
        val debut = rv.optJSONObject("enCours")?.optLong("debut") ?: j.optJSONObject("compte")?.optLong("at") ?: maintenant
        val lignesTexte = listOfNotNull(
            if (oublies.isEmpty()) "Tout est remonté." else "Oublié : " + texte(oublies),
            plus.takeIf { it.isNotEmpty() }?.let { "En plus : " + texte(it) },
            vides.takeIf { it.isNotEmpty() }?.let { "Plus rien en bas : " + it.joinToString(", ") { v -> v.optString("nom") } },
        )
        // Les oublis se rajoutent jusqu'au lendemain 13 h 30.
        val limite = jourDe(maintenant).plusDays(1).atTime(13, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val d = JSONObject().put("debut", debut).put("fin", maintenant).put("par", req.de())
            .put("remontes", court(remontes)).put("oublies", court(oublies)).put("ajouts", JSONArray()).put("limite", limite)
            .put("jour", jourDe(debut).toString()).put("service", if (Instant.ofEpochMilli(debut).atZone(ZoneId.systemDefault()).hour < 16) "midi" else "soir")
            .put("texte", lignesTexte.joinToString("\n")).put("produits", remontes.size)
        j.optJSONObject("compteDebut")?.let { d.put("compteDebut", it.optLong("at")) }
        j.optJSONObject("compte")?.let { d.put("compteFin", it.optLong("at")) }
        rv.liste("descentes").put(d)
        rv.put("dernier", d)
        rv.remove("enCours")
        rv.remove("jour")
        JSONObject().put("texte", d.optString("texte"))
    }
    route("POST", "t/{jeton}/reserve/compte-debut") { req ->
        val j = req.ecran().reserve().jour()
        j.remove("compte")
        j.put("compteDebut", JSONObject().put("at", System.currentTimeMillis()).put("by", req.de()))
    }
    route("POST", "t/{jeton}/reserve/compte-valide") { req ->
        req.ecran().reserve().jour().put("compte", JSONObject().put("at", System.currentTimeMillis()).put("by", req.de()))
    }
    route("POST", "t/{jeton}/reserve/ajout") { req ->
        val d = req.ecran().reserve().optJSONObject("dernier") ?: throw Refus(400, "Aucun remplissage à compléter.")
        val ajouts = d.liste("ajouts")
        if (req.texte("action") == "supprimer") {
            val i = req.json.optInt("i", -1)
            if (i !in 0 until ajouts.length()) throw Refus(404, "Ajout introuvable.")
            ajouts.remove(i)
        } else {
            if (System.currentTimeMillis() > d.optLong("limite")) throw Refus(400, "Trop tard pour ce remplissage.")
            val nom = req.texte("nom").ifEmpty { throw Refus(400, "Nom du produit manquant.") }
            ajouts.put(JSONObject().put("nom", nom).put("qty", maxOf(1, req.json.optInt("qty", 1))).put("par", req.de()))
        }
        JSONObject().put("ok", true)
    }
    route("POST", "t/{jeton}/stock/set") { req ->
        val nom = req.texte("name").ifEmpty { throw Refus(400, "Nom du produit manquant.") }
        val qte = req.texte("qty").ifEmpty { throw Refus(400, "Quantité vide : compte ce qu'il reste.") }
        req.ecran().reserve().objet("stock").put(nom, qte)
        JSONObject().put("ok", true)
    }
    route("GET", "t/{jeton}/reserve/stats.json") { req ->
        val du = req.query["du"].orEmpty()
        val au = req.query["au"] ?: "9999"
        val l = req.ecran().reserve().liste("descentes").objets().filter { it.optString("jour") in du..au }
        val equipe = l.groupBy { it.optString("par") }.map { (par, x) -> bilan(x).put("par", par) }
        JSONObject().put("stats", bilan(l).put("equipe", JSONArray(equipe)).apply { remove("detail") })
    }
    route("GET", "api/manager/restaurants/{rid}/reserve-fiche") { req ->
        JSONObject().put("texte", req.resto("manager", "gerant").reserve().optString("fiche"))
    }
    route("POST", "api/manager/restaurants/{rid}/reserve-fiche") { req ->
        req.resto("manager", "gerant").reserve().put("fiche", req.json.optString("texte"))
        JSONObject().put("ok", true)
    }
    route("GET", "api/manager/restaurants/{rid}/reserve-quantites") { req -> quantites(req.resto("manager", "gerant")) }
    route("POST", "api/manager/restaurants/{rid}/reserve-quantites") { req ->
        val r = req.resto("manager", "gerant")
        val rv = r.reserve()
        val zones = rv.liste("zones").objets()
        when (req.texte("action")) {
            "ajouter" -> {
                val z = zones.firstOrNull { it.optString("nom") == req.texte("zone") } ?: throw Refus(404, "Zone inconnue.")
                val nom = req.texte("name").ifEmpty { throw Refus(400, "Nom de l'article manquant.") }
                val n = (rv.articles().mapNotNull { it.optString("id").removePrefix("a").toIntOrNull() }.maxOrNull() ?: 0) + 1
                z.liste("items").put(JSONObject().put("id", "a$n").put("name", nom).put("cible", maxOf(0, req.json.optInt("cible", 1))))
            }
            "supprimer" -> zones.forEach { z ->
                val items = z.liste("items")
                (0 until items.length()).firstOrNull { items.optJSONObject(it)?.optString("id") == req.texte("id") }?.let { items.remove(it) }
            }
            else -> {
                val a = rv.articles().firstOrNull { it.optString("id") == req.texte("id") } ?: throw Refus(404, "Article inconnu.")
                a.put("cible", maxOf(0, req.json.optInt("cible")))
            }
        }
        quantites(r)
    }
}
