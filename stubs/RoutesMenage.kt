// Remplaçant du serveur de l'appli : ménage et ménage automatique.
// Données du restaurant (Restaurant.d) : "menage" les tâches {id, text, day, period, from, done, by, at},
// "menagePhotos" {id: [jpeg base64]} (travail fait), "menageLieux" {texte de la tâche: jpeg base64} (photo de
// l'endroit, gardée pour les tâches du même nom), "menageAuto" les réglages et le dernier tirage,
// "menagePhotoObligatoire" (bool) : cocher demande une photo.
package com.pelriza.serveur

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

/** Jour de service (le jour change à 5 h, comme dans l'appli). */
private fun aujourdhui(): LocalDate = LocalDateTime.now().minusHours(5).toLocalDate()
private fun nomJour(j: LocalDate) = JOURS[j.dayOfWeek.value - 1]

private fun taches(r: Restaurant): List<JSONObject> = r.liste("menage").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
private fun tache(r: Restaurant, id: String) = taches(r).firstOrNull { it.optString("id") == id } ?: throw Refus(404, "Tâche introuvable.")

/** Une tâche telle que l'appli la lit : nombre de photos du travail fait, photo de l'endroit ou non. */
private fun tacheJson(r: Restaurant, t: JSONObject) = JSONObject(t.toString())
    .put("photos", r.objet("menagePhotos").optJSONArray(t.optString("id"))?.length() ?: 0)
    .put("lieu", r.objet("menageLieux").has(t.optString("text")))

private fun entre(r: Restaurant, du: LocalDate, au: LocalDate) = JSONArray(taches(r)
    .filter { LocalDate.parse(it.optString("day")).let { j -> !j.isBefore(du) && !j.isAfter(au) } }
    .sortedBy { it.optString("day") }.map { tacheJson(r, it) })

/** Les tâches du jour, pour l'écran du restaurant (clé "menage" de data.json). */
fun menageDuJour(r: Restaurant): JSONArray = entre(r, aujourdhui(), aujourdhui())

private fun ajouter(r: Restaurant, texte: String, jour: LocalDate, periode: String, par: String): JSONObject {
    if (texte.isBlank()) throw Refus(400, "Écris la tâche.")
    val t = JSONObject().put("id", r.d.optInt("menageSuivant", 1).toString()).put("text", texte.trim())
        .put("day", jour.toString()).put("period", periode).put("from", par).put("done", false)
    r.d.put("menageSuivant", t.getString("id").toInt() + 1)
    r.liste("menage").put(t)
    return t
}

/** Photo de l'endroit : "" la retire, du base64 la remplace ; absente, rien ne change. */
private fun lieu(r: Restaurant, texte: String, b: JSONObject) {
    if (!b.has("lieu")) return
    val p = b.optString("lieu")
    if (p.isEmpty()) r.objet("menageLieux").remove(texte) else r.objet("menageLieux").put(texte, p)
}

private fun reglages(r: Restaurant): JSONObject = r.objet("menageAuto").apply {
    if (!has("actif")) put("actif", false)
    if (!has("maxi")) put("maxi", 3)
    if (!has("taches")) put("taches", JSONArray())
    if (!has("jours")) put("jours", JSONObject())
    if (!has("photos")) put("photos", JSONArray())
}

private fun tachesAuto(ma: JSONObject) = ma.getJSONArray("taches").let { a -> (0 until a.length()).map { a.getString(it) } }

/** Jour où l'équipe fait le plus souvent chaque tâche (d'après les tâches faites). */
private fun appris(r: Restaurant): JSONObject {
    val o = JSONObject()
    taches(r).filter { it.optBoolean("done") }.groupBy { it.optString("text") }.forEach { (texte, faites) ->
        faites.groupingBy { nomJour(LocalDate.parse(it.optString("day"))) }.eachCount().maxByOrNull { it.value }
            ?.let { o.put(texte, JSONObject().put("jour", it.key)) }
    }
    return o
}

/** Tâches prévues aujourd'hui : jour choisi, sinon jour appris. */
private fun prevues(r: Restaurant, ma: JSONObject): List<Pair<String, String>> {
    val auj = nomJour(aujourdhui())
    val a = appris(r)
    return tachesAuto(ma).mapNotNull { t ->
        val choisis = ma.getJSONObject("jours").optJSONArray(t)
        when {
            choisis != null -> if ((0 until choisis.length()).any { choisis.getString(it) == auj }) t to "jour choisi : $auj" else null
            a.optJSONObject(t)?.optString("jour") == auj -> t to "souvent faite le $auj"
            else -> null
        }
    }
}

/** Nombre de tâches à tirer, et pourquoi : la moitié du maximum réglé quand la masse salariale prévue du jour [ms]
 *  est dans l'objectif (l'équipe a peu de temps), le maximum quand elle le dépasse ou qu'elle est inconnue. */
private fun nombre(ma: JSONObject, ms: Double?): Pair<Int, String> {
    val maxi = ma.getInt("maxi")
    val (n, raison) = when {
        ms == null -> maxi to "Masse salariale prévue inconnue : le tirage prend le maximum réglé."
        ms <= CIBLE -> (maxi + 1) / 2 to "Masse salariale prévue dans l'objectif : le tirage prend la moitié du maximum réglé."
        else -> maxi to "Masse salariale prévue au-dessus de l'objectif : le tirage prend le maximum réglé."
    }
    return minOf(n, tachesAuto(ma).size) to raison
}

private fun menageAuto(r: Restaurant): JSONObject {
    val ma = reglages(r)
    val ms = masseDuJour(r)
    val (n, raison) = nombre(ma, ms)
    return JSONObject(ma.toString()).put("appris", appris(r)).put("nombre", n).put("raisons", JSONArray().put(raison))
        .put("prevues", JSONArray(prevues(r, ma).map { (t, raison) -> JSONObject().put("tache", t).put("raison", raison) }))
        .apply { ms?.let { put("msPrevue", it).put("cible", CIBLE) } }
}

/** Tire les tâches du jour : d'abord les prévues, puis les autres au hasard, sans celles déjà à faire aujourd'hui. */
private fun tirer(r: Restaurant): List<String> {
    val ma = reglages(r)
    val auj = aujourdhui()
    val deja = taches(r).filter { it.optString("day") == auj.toString() && !it.optBoolean("done") }.map { it.optString("text") }.toSet()
    val prevues = prevues(r, ma).map { it.first }
    val ordre = (prevues + tachesAuto(ma).filter { it !in prevues }.shuffled()).distinct().filter { it !in deja }
    val tirees = ordre.take(nombre(ma, masseDuJour(r)).first)
    tirees.forEach { ajouter(r, it, auj, "", "Ménage automatique") }
    ma.put("dernier", JSONObject().put("taches", JSONArray(tirees))).put("dernierJour", auj.toString())
    return tirees
}

/** Tirage à l'heure réglée : fait à la première lecture des données de l'écran ou des tâches passé cette heure, une
 *  fois par jour. */
private fun tirerSiHeure(r: Restaurant) {
    val ma = reglages(r)
    val heure = ma.optString("heure").takeIf { it.matches(Regex("\\d\\d:\\d\\d")) } ?: return
    if (!ma.getBoolean("actif") || ma.optString("dernierJour") == aujourdhui().toString()) return
    if (java.time.LocalTime.now().toString().take(5) >= heure) tirer(r)
}

fun Serveur.routesMenage() {
    donneesEcran["menage"] = { r, o -> tirerSiHeure(r); o.put("menage", menageDuJour(r)) }
    // --- Écran du restaurant ---
    route("GET", "t/{jeton}/menage/taches.json") { req ->
        val r = req.ecran()
        tirerSiHeure(r)
        val auj = aujourdhui()
        val aFaire = taches(r).filter { it.optString("day") == auj.toString() }.map { it.optString("text") }.toSet()
        JSONObject().put("taches", entre(r, auj, auj.plusDays(6)))
            .put("choix", JSONArray(tachesAuto(reglages(r)).filter { it !in aFaire }.map { JSONObject().put("texte", it) }))
            .put("equipe", JSONArray(magasin.membres.filter { it.resto === r && it.role == "equipier" && it.compte.prenom.isNotBlank() }
                .map { it.compte.prenom }.distinct()))
            .put("photoObligatoire", r.d.optBoolean("menagePhotoObligatoire"))
    }
    route("POST", "t/{jeton}/menage/add") { req ->
        val r = req.ecran()
        val b = req.json
        val jour = b.optString("day").ifEmpty { aujourdhui().toString() }
        val t = ajouter(r, b.optString("text"), LocalDate.parse(jour), b.optString("period"), b.optString("from"))
        lieu(r, t.getString("text"), b)
        JSONObject().put("id", t.getString("id"))
    }
    route("POST", "t/{jeton}/menage/edit") { req ->
        val r = req.ecran()
        val b = req.json
        val t = tache(r, b.optString("id"))
        if (b.has("text")) {
            if (b.optString("text").isBlank()) throw Refus(400, "Écris la tâche.")
            t.put("text", b.optString("text").trim())
        }
        if (b.has("day")) t.put("day", LocalDate.parse(b.optString("day")).toString())
        if (b.has("period")) t.put("period", b.optString("period"))
        lieu(r, t.getString("text"), b)
        tacheJson(r, t)
    }
    route("POST", "t/{jeton}/menage/toggle") { req ->
        val r = req.ecran()
        val b = req.json
        val t = tache(r, b.optString("id"))
        if (t.optBoolean("done")) {
            t.put("done", false).remove("by"); t.remove("at")
            r.objet("menagePhotos").remove(t.getString("id"))
        } else {
            val photo = b.optString("photo")
            if (photo.isEmpty() && r.d.optBoolean("menagePhotoObligatoire")) throw Refus(400, "Prends une photo du travail fait.")
            if (photo.isNotEmpty()) r.objet("menagePhotos").put(t.getString("id"), JSONArray().put(photo))
            t.put("done", true).put("by", b.optString("from")).put("at", System.currentTimeMillis())
        }
        tacheJson(r, t)
    }
    route("GET", "t/{jeton}/menage/historique.json") { req ->
        val r = req.ecran()
        val du = LocalDate.parse(req.query["du"] ?: aujourdhui().with(DayOfWeek.MONDAY).toString())
        JSONObject().put("taches", entre(r, du, du.plusDays(6)))
    }
    route("GET", "t/{jeton}/menage/bilan.json") { req ->
        val r = req.ecran()
        val auj = aujourdhui()
        val semaine = taches(r).filter { LocalDate.parse(it.optString("day")).let { j -> !j.isAfter(auj) && j.isAfter(auj.minusDays(7)) } }
        val faites = semaine.filter { it.optBoolean("done") }
        val pasFaites = semaine.count { !it.optBoolean("done") && it.optString("day") < auj.toString() }
        val total = faites.size + pasFaites
        JSONObject().put("total", total).put("faits", faites.size).put("pasFaits", pasFaites)
            .put("pct", if (total == 0) JSONObject.NULL else Math.round(faites.size * 100.0 / total))
            .put("parPersonne", JSONArray(faites.groupingBy { it.optString("by") }.eachCount().entries.sortedByDescending { it.value }
                .map { JSONObject().put("nom", it.key).put("n", it.value) }))
    }
    route("GET", "t/{jeton}/menage/photo/{id}/{n}") { req ->
        val r = req.ecran()
        val t = tache(r, req.p("id"))
        val n = req.p("n").toIntOrNull() ?: throw Refus(404, "Photo introuvable.")
        val b64 = if (n == 0) r.objet("menageLieux").optString(t.optString("text"))
        else r.objet("menagePhotos").optJSONArray(t.optString("id"))?.optString(n - 1).orEmpty()
        if (b64.isEmpty()) throw Refus(404, "Photo introuvable.")
        Octets("image/jpeg", Base64.getDecoder().decode(b64))
    }

    // --- Gérant : ménage automatique ---
    route("GET", "api/manager/restaurants/{rid}/menage-auto") { req -> menageAuto(req.resto("manager", "gerant")) }
    route("POST", "api/manager/restaurants/{rid}/menage-auto") { req ->
        val r = req.resto("manager", "gerant")
        val ma = reglages(r)
        val b = req.json
        if (b.has("actif")) ma.put("actif", b.getBoolean("actif"))
        if (b.has("maxi")) ma.put("maxi", maxOf(1, b.getInt("maxi")))
        if (b.has("heure")) {
            val h = b.optString("heure")
            if (!h.matches(Regex("([01]\\d|2[0-3]):[0-5]\\d"))) throw Refus(400, "Heure attendue comme 10:30.")
            ma.put("heure", h)
        }
        if (b.has("taches")) ma.put("taches", JSONArray(b.getJSONArray("taches").let { a -> (0 until a.length()).map { a.getString(it).trim() } }
            .filter { it.isNotEmpty() }.distinct()))
        if (b.has("jours")) ma.put("jours", b.getJSONObject("jours"))
        if (b.has("traitee")) ma.getJSONArray("photos").let { a ->
            ma.put("photos", JSONArray((0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("id") != b.optString("traitee") }))
        }
        menageAuto(r)
    }
    route("POST", "api/manager/restaurants/{rid}/menage-auto/tirer") { req ->
        JSONObject().put("taches", JSONArray(tirer(req.resto("manager", "gerant"))))
    }
    // Photo d'une liste papier : lue par le service d'IA (ici son remplaçant, qui ne lit aucune ligne).
    route("POST", "api/manager/restaurants/{rid}/menage-auto/photo") { req ->
        val r = req.resto("manager", "gerant")
        if (req.corps.isEmpty()) throw Refus(400, "Photo vide.")
        val lues = LectureListe.lire(req.corps)
        reglages(r).getJSONArray("photos").put(JSONObject().put("id", magasin.jeton(8)).put("statut", "lue")
            .put("taches", JSONArray(lues.map { JSONObject().put("texte", it) })))
        menageAuto(r)
    }
}
