// Remplaçant du serveur de l'appli : paramètres (réglages, horaires, fermetures, notifications, repas).
// Restaurant.d : "valeurs" les réglages enregistrés {cle: valeur} (horaires {lundi: [{debut, fin, service}]}) ;
// "ecranConfig" ce que les écrans montrent, tiré des réglages du groupe « ecrans » ; "fermetures"
// {semaine: [jours], dates: [{date, motif}]} ; "infos" {google}. Lus : "caisse", "repas" (réponses de la tablette).
package com.pelriza.serveur

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val JOURS = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

private fun reglage(cle: String, type: String, libelle: String, defaut: Any, aide: String? = null) =
    JSONObject().put("cle", cle).put("type", type).put("libelle", libelle).put("defaut", defaut).putOpt("aide", aide)

private fun entier(cle: String, libelle: String, defaut: Int, aide: String) =
    reglage(cle, "entier", libelle, defaut, aide).put("min", 1).put("max", 30).put("unite", "min")

private fun groupe(id: String, titre: String, aide: String, vararg reglages: JSONObject) =
    JSONObject().put("id", id).put("titre", titre).put("aide", aide).put("reglages", JSONArray(reglages.toList()))

/** Les groupes de réglages de chaque restaurant, chaque réglage avec sa valeur par défaut. */
private fun groupes() = listOf(
    groupe("attente", "Attente", "Les seuils de l'attente sur la tablette, dans les courbes et les bilans.",
        entier("objectifMin", "Objectif d'attente", 7, "Au-delà, l'attente passe au rouge."),
        entier("orangeMin", "Alerte orange", 5, "Au-delà, l'attente passe à l'orange."),
        reglage("horaires", "horaires", "Horaires de service", JSONObject())),
    groupe("ecrans", "Écrans du restaurant", "Ce que montrent la tablette devant et l'écran en cuisine.",
        reglage("repasActif", "booleen", "Bouton repas", true, "Avant chaque service, la tablette demande qui mange."),
        reglage("ouverture", "booleen", "Décompte avant l'ouverture", true),
        reglage("sonAvis", "booleen", "Son d'un nouvel avis", true),
        reglage("sonRupture", "booleen", "Son d'une rupture sur la borne", true),
        reglage("sonUber", "booleen", "Son d'un livreur Uber arrivé", true),
        reglage("sonAfflux", "booleen", "Son quand l'attente monte", true)),
)

private val NOTIFS = listOf(
    Triple("attente", "Attente trop longue", "attente"), Triple("avis", "Nouvel avis Google", "avis"),
    Triple("menage", "Ménage pas fait", "menage"), Triple("ruptures", "Rupture sur la borne", "rup"),
    Triple("livraisons", "Livraison à vérifier", "livraisons"), Triple("messages", "Messages de l'équipe", "msg"),
)

/** Les préférences de notification d'un compte : toutes actives, sauf les messages, tant qu'il n'a rien choisi. */
private fun mesNotifs(c: Compte) = JSONObject().apply {
    for ((cle) in NOTIFS) put(cle, c.notifs.optBoolean(cle, cle != "messages"))
}

/** Les valeurs du restaurant : celles enregistrées, à défaut celles des réglages. */
private fun valeurs(r: Restaurant) = JSONObject().apply {
    for (g in groupes()) for (x in g.getJSONArray("reglages").objs()) put(x.getString("cle"), x.get("defaut"))
    r.objet("valeurs").let { v -> v.keys().forEach { put(it, v.get(it)) } }
}

private fun JSONArray?.objs(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

fun Serveur.routesReglages() {
    val m = magasin
    route("GET", "api/manager/restaurants/{rid}/reglages") { req ->
        val r = req.resto()
        val v = r.objet("valeurs")
        val etapes = listOf(
            listOf("caisse", "Relier la caisse", "Zelty ou Innovorder : ventes et attente", r.d.has("caisse")),
            listOf("horaires", "Régler les horaires", "Midi et soir, jour par jour", v.has("horaires")),
            listOf("fiche", "Relier la fiche Google", "Pour suivre les avis", r.objet("infos").optString("google").isNotEmpty()),
            listOf("equipe", "Inviter l'équipe", "Les comptes de l'équipe et de la tablette",
                m.membres.any { it.resto === r && it.role !in listOf("manager", "gerant") }),
        ).map { (id, titre, detail, fait) ->
            JSONObject().put("id", id).put("titre", titre).put("detail", detail).put("etat", if (fait == true) "fait" else "")
        }
        JSONObject().put("valeurs", valeurs(r)).put("groupes", JSONArray(groupes()))
            .put("etapes", JSONArray(if (etapes.all { it.getString("etat") == "fait" }) emptyList() else etapes))
            .put("notifs", JSONArray(NOTIFS.map { (cle, libelle, g) -> JSONObject().put("cle", cle).put("libelle", libelle).put("groupe", g) }))
            .put("mesNotifs", mesNotifs(req.compteRequis()))
    }
    route("POST", "api/manager/restaurants/{rid}/reglages") { req ->
        val r = req.resto("manager", "gerant")
        val connues = groupes().flatMap { it.getJSONArray("reglages").objs() }.map { it.getString("cle") }
        val nouvelles = req.json.optJSONObject("valeurs") ?: JSONObject()
        nouvelles.keys().forEach { k ->
            if (k !in connues) throw Refus(400, "Réglage inconnu : $k.")
            r.objet("valeurs").put(k, nouvelles.get(k))
        }
        // Ce que montrent les écrans, lu par leur data.json.
        val v = valeurs(r)
        r.d.put("ecranConfig", JSONObject().put("ouverture", v.optBoolean("ouverture")).put("sons", JSONObject()
            .put("avis", v.optBoolean("sonAvis")).put("rupture", v.optBoolean("sonRupture"))
            .put("uber", v.optBoolean("sonUber")).put("afflux", v.optBoolean("sonAfflux"))))
        JSONObject().put("valeurs", v)
    }
    route("POST", "api/manager/notifications") { req ->
        val c = req.compteRequis()
        val prefs = req.json.optJSONObject("prefs") ?: JSONObject()
        prefs.keys().forEach { c.notifs.put(it, prefs.optBoolean(it)) }
        JSONObject().put("mesNotifs", mesNotifs(c))
    }
    route("GET", "api/manager/restaurants/{rid}/fermetures") { req -> req.resto().objet("fermetures").fermetures() }
    // Un seul changement par envoi : la semaine entière, une date ajoutée ou retirée, ou toutes les dates.
    route("POST", "api/manager/restaurants/{rid}/fermetures") { req ->
        val f = req.resto("manager", "gerant").objet("fermetures").fermetures()
        val b = req.json
        fun date(x: Any?): String = try { LocalDate.parse(x.toString()).toString() } catch (e: Exception) {
            throw Refus(400, "Date invalide : $x.")
        }
        val dates = f.getJSONArray("dates").objs().toMutableList()
        when {
            b.has("semaine") -> {
                val jours = b.getJSONArray("semaine").let { a -> (0 until a.length()).map { a.getString(it) } }
                f.put("semaine", JSONArray(JOURS.filter { it in jours }))
            }
            b.has("ajouter") -> {
                val d = date(b.getJSONObject("ajouter").opt("date"))
                dates.removeAll { it.optString("date") == d }
                dates.add(JSONObject().put("date", d).put("motif", b.getJSONObject("ajouter").optString("motif").trim()))
            }
            b.has("retirer") -> dates.removeAll { it.optString("date") == b.optString("retirer") }
            b.has("dates") -> {
                dates.clear()
                b.getJSONArray("dates").objs().forEach { dates.add(JSONObject().put("date", date(it.opt("date"))).put("motif", it.optString("motif"))) }
            }
            else -> throw Refus(400, "Rien à changer.")
        }
        f.put("dates", JSONArray(dates.sortedBy { it.getString("date") }))
    }
    // Nom, ville et fiche Google du restaurant.
    route("POST", "api/manager/restaurants/{rid}/informations") { req ->
        val r = req.resto("manager", "gerant")
        if (req.texte("name").length < 2) throw Refus(400, "Donne le nom de ton restaurant.")
        r.nom = req.texte("name")
        r.ville = req.texte("city")
        r.objet("infos").put("google", req.texte("google"))
        JSONObject().put("restaurant", m.restoJson(m.membres.first { it.resto === r && it.compte === req.compte }, req.hote))
    }
    // Repas de l'équipe du {du} au {au} (inclus), tirés des réponses de la tablette avant chaque service.
    route("GET", "api/manager/restaurants/{rid}/repas-equipe") { req ->
        val r = req.resto("manager", "gerant")
        val (du, au) = listOf("du", "au").map {
            try { LocalDate.parse(req.query[it]) } catch (e: Exception) { throw Refus(400, "Période invalide.") }
        }
        val repas = r.liste("repas").objs().filter { runCatching { LocalDate.parse(it.optString("jour")) in du..au }.getOrDefault(false) }
        val noms = repas.flatMap { e -> e.optJSONArray("noms")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList() }
        val parNom = noms.groupingBy { it }.eachCount().entries.sortedWith(compareBy({ -it.value }, { it.key }))
        val mois = du.dayOfMonth == 1 && au == du.plusMonths(1).minusDays(1)
        val titre = if (mois) du.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.FRANCE)).replaceFirstChar(Char::uppercase)
            else "Semaine du " + du.format(DateTimeFormatter.ofPattern("d MMMM", Locale.FRANCE))
        val jours = repas.groupBy { it.optString("jour") }.toSortedMap(reverseOrder()).map { (jour, l) ->
            JSONObject().put("jour", jour).apply {
                for (svc in listOf("midi", "soir")) l.firstOrNull { it.optString("service") == svc }?.let { e ->
                    put(svc, JSONObject().put("pris", (e.optJSONArray("noms")?.length() ?: 0) > 0).put("noms", e.optJSONArray("noms") ?: JSONArray()))
                }
            }
        }
        JSONObject().put("repasEquipeView", JSONObject().put("titre", titre)
            .put("resume", if (noms.isEmpty()) "Aucun repas noté." else "${noms.size} repas pris, par ${parNom.size} personne${if (parNom.size > 1) "s" else ""}.")
            .put("personnes", JSONArray(parNom.map { JSONObject().put("nom", it.key).put("repas", it.value) }))
            .put("jours", JSONArray(jours)))
    }
}

/** L'objet des fermetures, ses deux listes présentes. */
private fun JSONObject.fermetures(): JSONObject = apply {
    if (!has("semaine")) put("semaine", JSONArray())
    if (!has("dates")) put("dates", JSONArray())
}
