// Remplaçant du serveur de l'appli : ruptures, références, pertes.
// Données gardées dans Restaurant.d :
//  - "ruptures" : l'objet « ruptures » de data.json, tel quel {out, auto{items}, stock, fav, demandes}
//    (rupturesJson(r) le rend à jour, à mettre dans data.json) ;
//  - "rupturesAlias" {nom simplifié → référence}, "rupturesVerifier" [noms à revérifier par la borne],
//    "rupturesCompte" {nom → nombre de signalements} ;
//  - "pertes" [{id, nom, produit, at, jour, par, quantite, unite, cout, manque}] (coût recalculé à chaque
//    changement de prix ou de lien), "pertesProduits", "pertesLiens", "pertesPrix" {majoration, produits},
//    "pertesFactures".
// La borne (kiosque de commande) envoie ses produits désactivés à POST t/{jeton}/borne {desactives:[…]}.
package com.pelriza.serveur

import java.text.Normalizer
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Nom ramené à l'essentiel pour comparer : sans « + » de tête, minuscules, sans accents. */
fun cleNom(n: String): String = Normalizer.normalize(n.replace(Regex("^\\s*\\+\\s*"), "").lowercase(Locale.FRANCE), Normalizer.Form.NFD)
    .replace(Regex("\\p{Mn}+"), "").trim().replace(Regex("\\s+"), " ")

/** Jour de service (la journée bascule à 5 h). */
fun jourDeService(ms: Long = System.currentTimeMillis()): LocalDate =
    LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ms), ZoneId.systemDefault()).minusHours(5).toLocalDate()

private fun JSONArray.objs(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
private fun JSONArray.retirer(garder: (JSONObject) -> Boolean): JSONArray {
    val reste = objs().filter(garder)
    while (length() > 0) remove(0)
    reste.forEach { put(it) }
    return this
}

// ===== Ruptures =====

private fun Restaurant.rup(): JSONObject = objet("ruptures").apply {
    for (k in listOf("out", "stock", "fav", "demandes")) if (optJSONArray(k) == null) put(k, JSONArray())
    if (optJSONObject("auto") == null) put("auto", JSONObject().put("items", JSONArray()))
}
private fun JSONObject.liste(k: String): JSONArray = optJSONArray(k) ?: JSONArray().also { put(k, it) }
private fun Restaurant.autoItems(): JSONArray = rup().getJSONObject("auto").liste("items")

/** La référence d'un nom (elle-même ou par un alias), ou null si le nom n'est pas une référence. */
private fun Restaurant.reference(nom: String): String? {
    val c = cleNom(nom)
    rup().liste("stock").objs().firstOrNull { cleNom(it.optString("name")) == c }?.let { return it.optString("name") }
    return objet("rupturesAlias").optString(c).ifEmpty { null }
}

/** Référence la plus proche d'un nom inconnu (suggestion proposée avec la demande), ou null. */
private fun Restaurant.suggestion(nom: String): String? {
    val c = cleNom(nom)
    val mots = c.split(" ").filter { it.length >= 3 }
    return rup().liste("stock").objs().map { it.optString("name") }.firstOrNull { r ->
        val t = cleNom(r); t.isNotEmpty() && (t in c || c in t || mots.any { it in t })
    }
}

private fun Restaurant.mettreEnRupture(nom: String, kind: String, par: String, reste: String?) {
    val out = rup().liste("out")
    val ligne = out.objs().firstOrNull { cleNom(it.optString("name")) == cleNom(nom) }
    if (kind == "none") { out.retirer { it !== ligne }; return }
    val l = ligne ?: JSONObject().put("name", nom).also { out.put(it) }
    if (l.optString("kind") != kind) { l.put("since", System.currentTimeMillis()); l.remove("livraison") }
    l.put("kind", kind).put("by", par)
    if (reste != null) l.put("reste", reste) else l.remove("reste")
    val compte = objet("rupturesCompte")
    compte.put(nom, compte.optInt(nom) + 1)
}

/** Recalcule ce qui dépend du reste : qui tient un produit de la borne, tenues du jour, favoris. */
fun rupturesJson(r: Restaurant): JSONObject {
    val rup = r.rup()
    val out = rup.liste("out").objs()
    val aujourdhui = jourDeService().toString()
    for (it in r.autoItems().objs()) {
        val tenue = out.firstOrNull { o -> cleNom(o.optString("name")) == cleNom(it.optString("name")) }
        if (tenue != null) it.put("heldBy", tenue.optString("by")) else it.remove("heldBy")
        it.put("held", it.optBoolean("tenu") && (it.optString("tenuJour").isEmpty() || it.optString("tenuJour") == aujourdhui))
    }
    val compte = r.objet("rupturesCompte")
    rup.put("fav", JSONArray(compte.keySet().sortedByDescending { compte.optInt(it) }.take(20)))
    return rup
}

private fun Requete.de(): String = texte("from").ifEmpty { "Tablette" }

fun Serveur.routesRuptures() {
    donneesEcran["rup"] = { r, o -> o.put("ruptures", rupturesJson(r)) }
    route("POST", "t/{jeton}/ruptures/set") { req ->
        val r = req.ecran()
        val nom = req.texte("name").ifEmpty { throw Refus(400, "Produit manquant.") }
        val kind = req.texte("kind").takeIf { it in listOf("rupture", "soon", "stop", "none") } ?: throw Refus(400, "État inconnu.")
        val reste = req.json.opt("reste")?.takeIf { it != JSONObject.NULL }?.toString()
        val ref = r.reference(nom)
        val rep = JSONObject()
        if (ref == null && req.json.optBoolean("stock") && kind != "none") {
            // Nom inconnu venant de l'équipe : une demande de référence, à confirmer.
            val dem = r.rup().liste("demandes")
            if (dem.objs().none { cleNom(it.optString("name")) == cleNom(nom) }) dem.put(JSONObject().put("name", nom)
                .put("kind", kind).put("by", req.de()).put("reste", reste).apply { r.suggestion(nom)?.let { put("ia", it) } })
            rep.put("demande", true)
        } else r.mettreEnRupture(ref ?: nom, kind, req.de(), reste)
        rupturesJson(r)
        rep
    }
    route("POST", "t/{jeton}/ruptures/reason") { req ->
        val r = req.ecran()
        val raison = req.texte("reason").ifEmpty { throw Refus(400, "Raison manquante.") }
        val item = r.autoItems().objs().firstOrNull { cleNom(it.optString("name")) == cleNom(req.texte("name")) }
            ?: throw Refus(404, "Ce produit n'est pas désactivé sur la borne.")
        item.put("reason", JSONObject().put("text", raison).put("by", req.de()))
        item.remove("tenuJour")
        when (raison) {
            "Oubli : à réactiver" -> item.put("tenu", false)
            "Plus de stock" -> { item.put("tenu", false); r.mettreEnRupture(r.reference(item.optString("name")) ?: item.optString("name").replace(Regex("^\\s*\\+\\s*"), ""), "rupture", req.de(), null) }
            "Volontaire, jusqu'à nouvel ordre" -> item.put("tenu", true)
            else -> item.put("tenu", true).put("tenuJour", jourDeService().toString())
        }
        rupturesJson(r)
        JSONObject()
    }
    route("POST", "t/{jeton}/ruptures/livraison") { req ->
        val r = req.ecran()
        val etat = req.texte("etat").takeIf { it == "recue" || it == "pasrecue" } ?: throw Refus(400, "État de livraison inconnu.")
        val ligne = r.rup().liste("out").objs().firstOrNull { cleNom(it.optString("name")) == cleNom(req.texte("name")) }
            ?: throw Refus(404, "Ce produit n'est pas en rupture.")
        ligne.put("livraison", JSONObject().put("etat", etat).put("by", req.de()).put("at", System.currentTimeMillis()))
        JSONObject()
    }
    route("POST", "t/{jeton}/ruptures/verify") { req ->
        val r = req.ecran()
        val nom = req.texte("name").ifEmpty { throw Refus(400, "Produit manquant.") }
        val v = r.liste("rupturesVerifier")
        if (v.objs().none { cleNom(it.optString("name")) == cleNom(nom) })
            v.put(JSONObject().put("name", nom).put("by", req.de()).put("at", System.currentTimeMillis()))
        JSONObject()
    }
    // La borne envoie la liste de ce qu'elle a désactivé ; elle reçoit les produits à revérifier.
    route("POST", "t/{jeton}/borne") { req ->
        val r = req.ecran()
        val noms = req.json.optJSONArray("desactives") ?: JSONArray()
        val items = r.autoItems()
        val cles = (0 until noms.length()).map { cleNom(noms.optString(it)) }
        items.retirer { cleNom(it.optString("name")) in cles }
        for (i in 0 until noms.length()) if (items.objs().none { cleNom(it.optString("name")) == cles[i] })
            items.put(JSONObject().put("name", noms.optString(i)).put("since", System.currentTimeMillis()))
        val verifier = r.liste("rupturesVerifier")
        val rep = JSONObject().put("verifier", JSONArray(verifier.objs().map { it.optString("name") }))
        verifier.retirer { false }
        rupturesJson(r)
        rep
    }
    route("POST", "t/{jeton}/references") { req ->
        val r = req.ecran()
        val nom = req.texte("name").ifEmpty { throw Refus(400, "Nom manquant.") }
        val stock = r.rup().liste("stock")
        val alias = r.objet("rupturesAlias")
        val demandes = r.rup().liste("demandes")
        val demande = demandes.objs().firstOrNull { cleNom(it.optString("name")) == cleNom(nom) }
        fun existe(n: String) = stock.objs().firstOrNull { cleNom(it.optString("name")) == cleNom(n) }
        fun ajouter(n: String, cat: String) {
            if (existe(n) != null) throw Refus(409, "« $n » existe déjà.")
            stock.put(JSONObject().put("name", n).put("cat", cat.ifEmpty { "Autres" }))
        }
        fun cible(): String = r.reference(req.texte("vers")) ?: throw Refus(404, "Référence inconnue.")
        fun relierVers(vers: String) {
            alias.put(cleNom(nom), vers)
            alias.keySet().filter { alias.optString(it) == nom }.forEach { alias.put(it, vers) }
        }
        fun demandeEnRupture(vers: String) {
            demande ?: throw Refus(404, "Demande introuvable.")
            demandes.retirer { it !== demande }
            r.mettreEnRupture(vers, demande.optString("kind", "rupture"), demande.optString("by"), demande.opt("reste")?.takeIf { it != JSONObject.NULL }?.toString())
        }
        when (req.texte("action")) {
            "add" -> ajouter(nom, req.texte("cat"))
            "rename" -> {
                val ref = existe(nom) ?: throw Refus(404, "Référence inconnue.")
                val nouveau = req.texte("newName").ifEmpty { throw Refus(400, "Nouveau nom manquant.") }
                if (cleNom(nouveau) != cleNom(nom) && existe(nouveau) != null) throw Refus(409, "« $nouveau » existe déjà.")
                ref.put("name", nouveau)
                alias.keySet().filter { alias.optString(it) == nom }.forEach { alias.put(it, nouveau) }
                r.rup().liste("out").objs().filter { it.optString("name") == nom }.forEach { it.put("name", nouveau) }
            }
            "alias" -> {
                val vers = cible()
                val ref = existe(nom) ?: throw Refus(404, "Référence inconnue.")
                if (ref.optString("name") == vers) throw Refus(400, "Une référence ne peut pas être reliée à elle-même.")
                stock.retirer { it !== ref }
                relierVers(vers)
                r.rup().liste("out").objs().filter { it.optString("name") == nom }.forEach { it.put("name", vers) }
            }
            "delete" -> {
                val ref = existe(nom) ?: throw Refus(404, "Référence inconnue.")
                stock.retirer { it !== ref }
                alias.keySet().filter { alias.optString(it) == nom }.forEach { alias.remove(it) }
            }
            "demande-ajouter" -> { ajouter(nom, req.texte("cat")); demandeEnRupture(nom) }
            "demande-relier" -> { val vers = cible(); relierVers(vers); demandeEnRupture(vers) }
            "demande-refuser" -> { demande ?: throw Refus(404, "Demande introuvable."); demandes.retirer { it !== demande } }
            else -> throw Refus(400, "Action inconnue.")
        }
        rupturesJson(r)
        JSONObject()
    }
    routesPertes()
}

// ===== Pertes =====

/** Poids en kg de [q] [u] d'un produit au prix [p], ou null s'il manque le poids. */
private fun kilos(q: Double, u: String, p: JSONObject): Double? = when (u) {
    "kg" -> q
    "g" -> q / 1000
    "pièce" -> p.optDouble("poidsPieceG").takeIf { it > 0 }?.let { q * it / 1000 }
    "portion" -> p.optDouble("poidsPortionG").takeIf { it > 0 }?.let { q * it / 1000 }
    else -> null
}

/** Recalcule le produit compté (après les liens) et le coût de chaque perte, avec la majoration. */
fun recalculerPertes(r: Restaurant) {
    val prix = r.objet("pertesPrix")
    val maj = 1 + prix.optDouble("majoration", 0.0).let { if (it.isNaN()) 0.0 else it } / 100
    val liens = r.liste("pertesLiens").objs()
    for (perte in r.liste("pertes").objs()) {
        val nom = perte.optString("nom")
        val produit = liens.firstOrNull { cleNom(it.optString("nom")) == cleNom(nom) }?.optString("ref") ?: nom
        perte.put("produit", produit)
        val p = prix.liste("produits").objs().firstOrNull { cleNom(it.optString("nom")) == cleNom(produit) && it.optDouble("prix") > 0 }
        val q = perte.optDouble("quantite")
        val u = perte.optString("unite")
        val cout = p?.let {
            val par = it.optString("par", "kg")
            if (par == u) q * it.optDouble("prix")
            else kilos(q, u, it)?.let { kg -> (if (par == "kg") 1.0 else kilos(1.0, par, it))?.let { unite -> kg / unite * it.optDouble("prix") } }
        }
        if (cout != null) perte.put("cout", Math.round(cout * maj * 100) / 100.0).remove("manque")
        else perte.put("cout", JSONObject.NULL).put("manque", if (p == null) "prix" else "poids")
    }
}

private fun Requete.etatPertes(r: Restaurant): JSONObject {
    recalculerPertes(r)
    val produits = r.liste("pertesProduits")
    val catalogue = (r.objet("pertesPrix").liste("produits").objs() + produits.objs()).map { it.optString("nom") } +
        r.liste("pertesLiens").objs().map { it.optString("ref") }
    val jour = jourDeService().toString()
    return JSONObject().put("voitPrix", true).put("peutModifier", true).put("produits", produits)
        .put("recherche", JSONArray(catalogue.filter { it.isNotBlank() }.distinctBy { cleNom(it) }))
        .put("liens", r.liste("pertesLiens"))
        .put("pertes", JSONArray(r.liste("pertes").objs().filter { it.optString("jour") == jour }.sortedByDescending { it.optLong("at") }))
}

/** Les pertes par période (jour, semaine, mois) : cases du graphe et comparaison des deux dernières finies. */
private fun statsPertes(r: Restaurant, periode: String): JSONObject {
    recalculerPertes(r)
    val auj = jourDeService()
    val n = if (periode == "semaine" || periode == "mois") 12 else 14
    fun debut(j: LocalDate) = when (periode) { "semaine" -> j.with(DayOfWeek.MONDAY); "mois" -> j.withDayOfMonth(1); else -> j }
    fun suivant(j: LocalDate) = when (periode) { "semaine" -> j.plusWeeks(1); "mois" -> j.plusMonths(1); else -> j.plusDays(1) }
    fun libelle(j: LocalDate) = j.format(DateTimeFormatter.ofPattern(if (periode == "mois") "MMM" else "dd/MM", Locale.FRANCE))
    var d = debut(auj)
    val debuts = mutableListOf(d)
    repeat(n - 1) { d = debut(d.minusDays(1)); debuts.add(0, d) }
    val pertes = r.liste("pertes").objs()
    val cases = debuts.map { deb ->
        val dans = pertes.filter { LocalDate.parse(it.optString("jour")).let { j -> !j.isBefore(deb) && j.isBefore(suivant(deb)) } }
        JSONObject().put("libelle", libelle(deb)).put("cout", dans.sumOf { it.optDouble("cout").takeIf { c -> !c.isNaN() } ?: 0.0 })
            .put("nb", dans.size).put("enCours", deb == debuts.last())
    }
    val finies = cases.dropLast(1)
    val dernier = finies.last().optDouble("cout")
    val avant = finies[finies.size - 2].optDouble("cout")
    val sv = JSONObject().put("dernierLibelle", finies.last().optString("libelle")).put("dernier", dernier)
        .put("avantDernier", avant).put("enCours", cases.last().optDouble("cout"))
        .put("moyenne", finies.sumOf { it.optDouble("cout") } / finies.size)
    return JSONObject().put("sv", sv).put("cases", JSONArray(cases))
        .put("evolution", if (avant > 0) (dernier - avant) * 100 / avant else JSONObject.NULL)
}

private fun Requete.prixPertes(r: Restaurant): JSONObject {
    recalculerPertes(r)
    val prix = r.objet("pertesPrix")
    // Produits à chiffrer : ceux qui ont un prix, les gros boutons et ce qui a été jeté.
    val noms = (prix.liste("produits").objs().map { it.optString("nom") } + r.liste("pertesProduits").objs().map { it.optString("nom") } +
        r.liste("pertes").objs().map { it.optString("produit") }).filter { it.isNotBlank() }.distinctBy { cleNom(it) }
    val produits = noms.map { n -> prix.liste("produits").objs().firstOrNull { cleNom(it.optString("nom")) == cleNom(n) } ?: JSONObject().put("nom", n) }
    return JSONObject().put("majoration", prix.optDouble("majoration", 0.0)).put("produits", JSONArray(produits))
        .put("factures", JSONArray(r.liste("pertesFactures").objs().map { JSONObject(it.toString()).apply { remove("contenu") } }))
}

private fun nombre(o: JSONObject, k: String): Double? = o.opt(k)?.toString()?.replace(',', '.')?.trim()?.toDoubleOrNull()

private fun Serveur.routesPertes() {
    route("GET", "api/equipe/{rid}/pertes") { req -> req.etatPertes(req.resto()) }
    route("POST", "api/equipe/{rid}/pertes") { req ->
        val r = req.resto()
        val produit = req.texte("produit").ifEmpty { throw Refus(400, "Produit manquant.") }
        val q = req.json.optDouble("quantite")
        if (q.isNaN() || q <= 0) throw Refus(400, "Indique une quantité.")
        val pertes = r.liste("pertes")
        val c = req.compteRequis()
        pertes.put(JSONObject().put("id", (pertes.objs().maxOfOrNull { it.optInt("id") } ?: 0) + 1).put("nom", produit)
            .put("quantite", q).put("unite", req.texte("unite").ifEmpty { "pièce" }).put("at", System.currentTimeMillis())
            .put("jour", jourDeService().toString()).put("par", c.prenom.ifEmpty { c.email.substringBefore("@") }))
        req.etatPertes(r)
    }
    route("DELETE", "api/equipe/{rid}/pertes/{pid}") { req ->
        val r = req.resto()
        val id = req.p("pid").toIntOrNull()
        if (r.liste("pertes").objs().none { it.optInt("id") == id }) throw Refus(404, "Perte introuvable.")
        r.liste("pertes").retirer { it.optInt("id") != id }
        req.etatPertes(r)
    }
    route("POST", "api/equipe/{rid}/pertes/produits") { req ->
        val r = req.resto()
        val produits = (req.json.optJSONArray("produits") ?: JSONArray()).objs().filter { it.optString("nom").isNotBlank() }.map {
            JSONObject().put("nom", it.optString("nom").trim()).put("unite", it.optString("unite").ifEmpty { "pièce" })
                .put("pas", nombre(it, "pas")?.takeIf { p -> p > 0 } ?: 1.0)
        }
        r.d.put("pertesProduits", JSONArray(produits.distinctBy { cleNom(it.optString("nom")) }))
        req.etatPertes(r)
    }
    route("POST", "api/equipe/{rid}/pertes/relier") { req ->
        val r = req.resto()
        val de = req.texte("de").ifEmpty { throw Refus(400, "Nom manquant.") }
        val vers = req.texte("vers")
        val liens = r.liste("pertesLiens").retirer { cleNom(it.optString("nom")) != cleNom(de) }
        if (vers.isNotEmpty()) {
            if (cleNom(vers) == cleNom(de)) throw Refus(400, "Un produit ne peut pas être relié à lui-même.")
            liens.put(JSONObject().put("nom", de).put("ref", vers).put("par", "main"))
        }
        req.etatPertes(r)
    }
    route("GET", "api/manager/restaurants/{rid}/pertes/stats") { req ->
        statsPertes(req.resto("manager", "gerant"), req.query["periode"] ?: "jour")
    }
    route("GET", "api/manager/restaurants/{rid}/pertes/prix") { req -> req.prixPertes(req.resto("manager", "gerant")) }
    route("POST", "api/manager/restaurants/{rid}/pertes/prix") { req ->
        val r = req.resto("manager", "gerant")
        val prix = r.objet("pertesPrix")
        prix.put("majoration", nombre(req.json, "majoration") ?: 0.0)
        val anciens = prix.liste("produits").objs()
        prix.put("produits", JSONArray((req.json.optJSONArray("produits") ?: JSONArray()).objs().filter { it.optString("nom").isNotBlank() }.map { p ->
            val avant = anciens.firstOrNull { cleNom(it.optString("nom")) == cleNom(p.optString("nom")) }
            val o = JSONObject().put("nom", p.optString("nom").trim()).put("par", p.optString("par").ifEmpty { "kg" })
            for (k in listOf("prix", "poidsPieceG", "poidsPortionG")) nombre(p, k)?.let { o.put(k, it) }
            // La source reste celle d'avant tant que le prix ne change pas ; un prix tapé vient « à la main ».
            val source = if (avant != null && avant.optDouble("prix") == o.optDouble("prix")) avant.optString("source") else if (o.has("prix")) "à la main" else ""
            o.put("source", source)
        }))
        req.prixPertes(r)
    }
    route("POST", "api/manager/restaurants/{rid}/pertes/prix/factures") { req ->
        val r = req.resto("manager", "gerant")
        val factures = r.liste("pertesFactures")
        val f = JSONObject().put("id", factures.length() + 1).put("nom", req.texte("nom").ifEmpty { "Facture" })
            .put("at", System.currentTimeMillis()).put("statut", "lecture")
        factures.put(f)
        LecteurFactures.lire(f, req.texte("type"), req.texte("contenu"))
        req.prixPertes(r)
    }
}
