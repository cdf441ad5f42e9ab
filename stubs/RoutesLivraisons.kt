// Remplaçant du serveur de l'appli : livraisons, commandes aux fournisseurs, fournisseurs.
// Une livraison naît de la photo de son bon (JPEG brut, fournisseur dans l'en-tête X-Fournisseur) ; ses lignes
// sont lues par un service d'IA extérieur, remplacé ici par LectureBon.kt qui n'en lit aucune : elles viennent de
// ce que l'équipe saisit. Le serveur relie le bon à la commande du fournisseur, en tire des suggestions (les
// articles commandés absents du bon) et calcule les lignes restantes, les problèmes et leur résumé.
package com.pelriza.serveur

import java.text.Normalizer
import java.time.LocalDateTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

private fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
private fun JSONArray.retirer(garder: (JSONObject) -> Boolean) {
    val restent = objs().filter(garder)
    while (length() > 0) remove(0)
    restent.forEach { put(it) }
}
private fun cle(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase().trim()
private fun jourService() = LocalDateTime.now().minusHours(5).toLocalDate()
private fun Requete.prenom() = compteRequis().let { it.prenom.ifEmpty { it.email.substringBefore("@") } }

/** Le compte gère (gérant, manager, ou équipier ayant le droit [droit]). */
private fun Requete.gere(r: Restaurant, droit: String? = null) = serveur.magasin.membres.any {
    it.resto === r && it.compte === compte &&
        (it.role in listOf("manager", "gerant") || (droit != null && droit in (it.droits ?: emptyList())))
}

// ===== Commandes et fournisseurs =====

/** Les ruptures en cours du restaurant (liste « out » des ruptures, comme l'écran les lit), un produit par ligne. */
private fun rupturesEnCours(r: Restaurant) = r.d.optJSONObject("ruptures")?.optJSONArray("out")?.objs().orEmpty()
    .filter { it.optString("kind") != "stop" }.joinToString("\n") { it.optString("name") }

private fun nouvelleCommande(r: Restaurant, f: JSONObject, jour: String) = JSONObject()
    .put("id", "c" + r.d.optInt("prochaineCommande", 1).also { r.d.put("prochaineCommande", it + 1) })
    .put("statut", "a_faire").put("jour", jour)
    .put("fournisseur", JSONObject().put("id", f.optString("id")).put("nom", f.optString("nom")))
    .also { r.liste("commandes").put(it) }

/** La commande de chaque fournisseur actif pour chacun de ses jours de commande des 7 jours qui viennent. */
private fun commandesDeLaSemaine(r: Restaurant) {
    val aujourdhui = jourService()
    for (f in r.liste("fournisseurs").objs().filter { it.optBoolean("actif", true) }) {
        val jours = f.optJSONArray("jours") ?: continue
        for (k in 0 until jours.length()) {
            // 0 = dimanche, comme DayOfWeek.value % 7.
            val jour = aujourdhui.plusDays(((jours.optInt(k) - aujourdhui.dayOfWeek.value % 7 + 7) % 7).toLong()).toString()
            if (r.liste("commandes").objs().none { it.optJSONObject("fournisseur")?.optString("id") == f.optString("id") && it.optString("jour") == jour })
                nouvelleCommande(r, f, jour)
        }
    }
}

/** Une commande telle que l'appli la lit : pas encore envoyée, elle montre les ruptures en cours. */
private fun vueCommande(r: Restaurant, c: JSONObject): JSONObject = JSONObject(c.toString()).apply {
    if (!has("ruptures") && optString("statut") == "a_faire") rupturesEnCours(r).ifEmpty { null }?.let { put("ruptures", it) }
}

private fun Requete.commandes(r: Restaurant): JSONObject {
    commandesDeLaSemaine(r)
    return JSONObject().put("fournisseurs", r.liste("fournisseurs")).put("gestion", gere(r, "commandes"))
        .put("commandes", JSONArray(r.liste("commandes").objs().sortedBy { it.optString("jour") }.map { vueCommande(r, it) }))
}

// ===== Livraisons =====

private fun Restaurant.livraison(id: String) = liste("livraisons").objs().firstOrNull { it.optString("id") == id }
    ?: throw Refus(404, "Livraison introuvable.")
private fun JSONObject.ligne(lid: String) = optJSONArray("lignes")?.objs()?.firstOrNull { it.optString("id") == lid }
    ?: throw Refus(404, "Ligne introuvable.")

private fun Restaurant.garderPhoto(jpeg: ByteArray): String {
    if (jpeg.isEmpty()) throw Refus(400, "Photo vide.")
    return "p" + d.optInt("prochainePhoto", 1).also { d.put("prochainePhoto", it + 1) }
        .also { objet("livraisonsPhotos").put("p$it", Base64.getEncoder().encodeToString(jpeg)) }
}

private fun ajouterLigne(lv: JSONObject, designation: String, qte: Any?): JSONObject {
    if (designation.isBlank()) throw Refus(400, "Donne le nom du produit.")
    val n = lv.optInt("prochaineLigne", 1)
    lv.put("prochaineLigne", n + 1)
    return JSONObject().put("id", n).put("designation", designation.trim()).put("qte_bl", qte).put("etat", "a_faire")
        .also { lv.getJSONArray("lignes").put(it) }
}

private val LIBELLES = mapOf("pas_recu" to "pas reçu", "abime" to "abîmé ou périmé", "erreur" to "mauvais produit", "prix" to "erreur de prix")
private fun qte(x: Any?) = (x as? Number)?.toDouble()?.let { if (it % 1.0 == 0.0) it.toLong().toString() else "$it" } ?: "?"

/** Le problème d'une ligne, en une phrase pour le fournisseur ; null si la ligne n'en a pas. */
private fun probleme(l: JSONObject): String? {
    val p = mutableListOf<String>()
    if (l.optString("etat") == "pas_recu") p.add("pas reçu")
    for (t in l.optString("remarque_type").split(",").filter { it.isNotBlank() })
        p.add(if (t == "quantite") "reçu ×${qte(l.opt("qte_lue"))} au lieu de ×${qte(l.opt("qte_bl"))}" else LIBELLES[t] ?: t)
    l.optString("remarque").takeIf { it.isNotBlank() }?.let { p.add(it) }
    return if (p.isEmpty()) null else "${l.optString("designation")} : ${p.joinToString(", ")}"
}

/** Un article d'une ligne de commande : « 2 cheddar », « cheddar x2 » ou « cheddar ». */
private fun article(t: String): Pair<String, Double?> {
    Regex("^(\\d+(?:[.,]\\d+)?)\\s*[x×]?\\s+(.+)$").find(t)?.let { return it.groupValues[2] to it.groupValues[1].replace(',', '.').toDouble() }
    Regex("^(.+?)\\s*[x×]\\s*(\\d+(?:[.,]\\d+)?)$").find(t)?.let { return it.groupValues[1] to it.groupValues[2].replace(',', '.').toDouble() }
    return t to null
}

/** Suggestions : les articles de la commande reliée (une ligne de son message chacun) absents des lignes du bon. */
private fun suggestions(r: Restaurant, lv: JSONObject): List<JSONObject> {
    val cmd = r.liste("commandes").objs().firstOrNull { it.optString("id") == lv.optString("commande_id") } ?: return emptyList()
    val lignes = lv.getJSONArray("lignes").objs().map { cle(it.optString("designation")) }
    val ignorees = lv.optJSONArray("ignorees")?.let { a -> (0 until a.length()).map { a.getInt(it) } }.orEmpty()
    return cmd.optString("message").lines().mapIndexedNotNull { i, brut ->
        val t = brut.trim().trimStart('-', '•', '*').trim()
        if (t.isEmpty() || i in ignorees) return@mapIndexedNotNull null
        val (des, q) = article(t)
        if (lignes.any { it.isNotEmpty() && (it.contains(cle(des)) || cle(des).contains(it)) }) null
        else JSONObject().put("id", i).put("type", "commande").put("designation", des).put("quantite", q)
    }
}

/** La livraison telle que l'appli la lit, avec ce que le serveur en calcule. */
private fun vue(r: Restaurant, lv: JSONObject): JSONObject {
    val o = JSONObject(lv.toString())
    val lignes = lv.getJSONArray("lignes").objs()
    val problemes = lignes.mapNotNull { probleme(it) }
    val restantes = lignes.count { it.optString("etat") in listOf("a_faire", "barree") }
    val recues = lignes.count { it.optString("etat") == "recu" }
    // Le résumé : ce qui reste, les références reçues, puis un problème par ligne.
    val resume = listOfNotNull(
        "Aucune ligne pour l'instant.".takeIf { lignes.isEmpty() },
        "$restantes ligne(s) à vérifier".takeIf { restantes > 0 },
        "$recues références reçues".takeIf { recues > 0 },
    ) + problemes
    return o.put("restantes", restantes).put("problemes", problemes.size).put("pagesEnLecture", 0)
        .put("resume", resume.joinToString("\n").ifEmpty { "Tout est conforme." })
        .put("suggestions", JSONArray(suggestions(r, lv)))
}

fun Serveur.routesLivraisons() {
    // ----- Commandes -----
    route("GET", "api/commandes/{rid}") { req -> req.commandes(req.resto()) }
    route("POST", "api/commandes/{rid}/fournisseurs") { req ->
        val r = req.resto()
        val nom = req.texte("nom").ifEmpty { throw Refus(400, "Donne le nom du fournisseur.") }
        val id = req.texte("id")
        val f = if (id.isEmpty()) JSONObject().put("id", "f" + r.d.optInt("prochainFournisseur", 1)
            .also { r.d.put("prochainFournisseur", it + 1) }).also { r.liste("fournisseurs").put(it) }
            else r.liste("fournisseurs").objs().firstOrNull { it.optString("id") == id } ?: throw Refus(404, "Fournisseur introuvable.")
        f.put("nom", nom).put("grossiste", req.texte("grossiste").ifEmpty { null }).put("jours", req.json.optJSONArray("jours") ?: JSONArray())
            .put("envoi", req.texte("envoi").ifEmpty { "whatsapp" }).put("telephone", req.texte("telephone").ifEmpty { null })
        // Le nom suit dans les commandes de ce fournisseur.
        r.liste("commandes").objs().mapNotNull { it.optJSONObject("fournisseur") }.filter { it.optString("id") == f.optString("id") }
            .forEach { it.put("nom", nom) }
        req.commandes(r)
    }
    route("DELETE", "api/commandes/{rid}/fournisseurs/{fid}") { req ->
        val r = req.resto()
        r.liste("fournisseurs").retirer { it.optString("id") != req.p("fid") }
        // Ses commandes pas encore envoyées partent avec lui.
        r.liste("commandes").retirer { it.optJSONObject("fournisseur")?.optString("id") != req.p("fid") || it.optString("statut") != "a_faire" }
        req.commandes(r)
    }
    route("POST", "api/commandes/{rid}/nouvelle") { req ->
        val r = req.resto()
        if (!req.gere(r, "commandes")) throw Refus(403, "Tu n'as pas le droit de passer les commandes.")
        val f = r.liste("fournisseurs").objs().firstOrNull { it.optString("id") == req.texte("fournisseur") }
            ?: throw Refus(404, "Fournisseur introuvable.")
        val jour = jourService().toString()
        val c = r.liste("commandes").objs().firstOrNull {
            it.optJSONObject("fournisseur")?.optString("id") == f.optString("id") && it.optString("jour") == jour && it.optString("statut") == "a_faire"
        } ?: nouvelleCommande(r, f, jour)
        JSONObject().put("commande", vueCommande(r, c))
    }
    route("POST", "api/commandes/{rid}/{cid}/message") { req ->
        val r = req.resto()
        val c = r.liste("commandes").objs().firstOrNull { it.optString("id") == req.p("cid") } ?: throw Refus(404, "Commande introuvable.")
        val message = req.texte("message")
        c.put("message", message).put("ruptures", req.texte("ruptures"))
        if (message.isNotEmpty() && c.optString("statut") == "a_faire") c.put("statut", "envoyee").put("envoyee_par", req.prenom())
        JSONObject().put("commande", vueCommande(r, c))
    }

    // ----- Livraisons -----
    route("GET", "api/livraisons/{rid}") { req ->
        val r = req.resto()
        val lignes = r.liste("livraisons").objs().sortedByDescending { it.optLong("cree_le") }.map { lv ->
            val v = vue(r, lv)
            JSONObject().apply { for (k in listOf("id", "fournisseur", "statut", "problemes", "resume", "cree_le", "cree_par")) put(k, v.opt(k)) }
        }
        JSONObject().put("gestion", req.gere(r)).put("livraisons", JSONArray(lignes))
    }
    // Photo du bon : crée la livraison, reliée à la commande du fournisseur (la plus récente, envoyée ou du jour).
    route("POST", "api/livraisons/{rid}") { req ->
        val r = req.resto()
        val x = req.ex.requestHeaders.getFirst("X-Fournisseur").orEmpty()
        val f = r.liste("fournisseurs").objs().firstOrNull { it.optString("id") == x || cle(it.optString("nom")) == cle(x) }
        val id = "l" + r.d.optInt("prochaineLivraison", 1).also { r.d.put("prochaineLivraison", it + 1) }
        val lv = JSONObject().put("id", id).put("statut", "en_cours").put("photo_bl", r.garderPhoto(req.corps))
            .put("fournisseur", f?.optString("nom")).put("fournisseur_id", f?.optString("id"))
            .put("date_bl", jourService().toString()).put("cree_le", System.currentTimeMillis()).put("cree_par", req.prenom())
            .put("pages", JSONArray()).put("lignes", JSONArray())
        lireBon(req.corps).forEach { ajouterLigne(lv, it.optString("designation"), it.opt("qte_bl")) }
        val aujourdhui = jourService().toString()
        f?.let { four -> r.liste("commandes").objs().filter {
            it.optJSONObject("fournisseur")?.optString("id") == four.optString("id") && !it.has("livraison_id") &&
                (it.optString("statut") == "envoyee" || it.optString("statut") == "a_faire" && it.optString("jour") <= aujourdhui)
        }.maxWithOrNull(compareBy({ it.optString("statut") == "envoyee" }, { it.optString("jour") })) }?.let { c ->
            c.put("statut", "livree").put("livraison_id", id)
            lv.put("commande_id", c.optString("id"))
        }
        r.liste("livraisons").put(lv)
        vue(r, lv)
    }
    route("GET", "api/livraisons/{rid}/{id}") { req -> req.resto().let { vue(it, it.livraison(req.p("id"))) } }
    route("DELETE", "api/livraisons/{rid}/{id}") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        r.liste("livraisons").retirer { it !== lv }
        r.liste("commandes").objs().filter { it.optString("livraison_id") == lv.optString("id") }.forEach {
            it.remove("livraison_id"); it.put("statut", if (it.optString("message").isEmpty()) "a_faire" else "envoyee")
        }
        JSONObject().put("ok", true)
    }
    route("GET", "api/livraisons/{rid}/{id}/photos/{cle}") { req ->
        val r = req.resto()
        r.livraison(req.p("id"))
        val b64 = r.objet("livraisonsPhotos").optString(req.p("cle")).ifEmpty { throw Refus(404, "Photo introuvable.") }
        Octets("image/jpeg", Base64.getDecoder().decode(b64))
    }
    route("POST", "api/livraisons/{rid}/{id}/pages") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val pages = lv.getJSONArray("pages")
        pages.put(JSONObject().put("ordre", pages.length() + 1).put("photo", r.garderPhoto(req.corps)).put("statut", "lue"))
        lireBon(req.corps).forEach { ajouterLigne(lv, it.optString("designation"), it.opt("qte_bl")) }
        vue(r, lv)
    }
    route("POST", "api/livraisons/{rid}/{id}/lignes") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        ajouterLigne(lv, req.texte("designation"), req.json.opt("qte_bl").takeIf { it is Number })
        vue(r, lv)
    }
    route("POST", "api/livraisons/{rid}/{id}/lignes/{lid}") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val l = lv.ligne(req.p("lid"))
        if (req.json.has("etat")) {
            val etat = req.texte("etat")
            if (etat !in listOf("a_faire", "recu", "pas_recu", "barree", "barree_ok")) throw Refus(400, "État inconnu.")
            l.put("etat", etat)
        }
        if (req.json.has("designation")) l.put("designation", req.texte("designation").ifEmpty { throw Refus(400, "Donne le nom du produit.") })
        for (k in listOf("qte_lue", "remarque_type", "remarque")) if (req.json.has(k)) {
            val v = req.json.opt(k)
            if (v == JSONObject.NULL || v == "") l.remove(k) else l.put(k, if (k == "qte_lue") (v as? Number ?: throw Refus(400, "Quantité invalide.")) else v.toString())
        }
        // Une quantité ou une remarque vaut vérification de la ligne.
        if (l.optString("etat") == "a_faire" && (l.has("qte_lue") || l.has("remarque_type") || l.has("remarque"))) l.put("etat", "recu")
        vue(r, lv)
    }
    route("DELETE", "api/livraisons/{rid}/{id}/lignes/{lid}") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val l = lv.ligne(req.p("lid"))
        lv.getJSONArray("lignes").retirer { it !== l }
        vue(r, lv)
    }
    // Photo d'une ligne : la première est sa photo, les suivantes s'ajoutent ; la photo du produit vaut « reçu ».
    route("POST", "api/livraisons/{rid}/{id}/lignes/{lid}/photo") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val l = lv.ligne(req.p("lid"))
        val p = r.garderPhoto(req.corps)
        if (!l.has("photo")) l.put("photo", p) else (l.optJSONArray("photos") ?: JSONArray().also { l.put("photos", it) }).put(JSONObject().put("photo", p))
        if (l.optString("etat") == "a_faire") l.put("etat", "recu")
        vue(r, lv)
    }
    route("DELETE", "api/livraisons/{rid}/{id}/lignes/{lid}/photo") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        lv.ligne(req.p("lid")).remove("photo") ?: throw Refus(404, "Photo introuvable.")
        vue(r, lv)
    }
    route("DELETE", "api/livraisons/{rid}/{id}/lignes/{lid}/photos/{pid}") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val photos = lv.ligne(req.p("lid")).optJSONArray("photos")
        val pid = req.p("pid").toIntOrNull()?.takeIf { photos != null && it in 0 until photos.length() } ?: throw Refus(404, "Photo introuvable.")
        photos!!.remove(pid)
        vue(r, lv)
    }
    route("POST", "api/livraisons/{rid}/{id}/suggestions/{sid}") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val sg = suggestions(r, lv).firstOrNull { it.optString("id") == req.p("sid") } ?: throw Refus(404, "Suggestion introuvable.")
        when (req.texte("action")) {
            "accepter" -> ajouterLigne(lv, sg.optString("designation"), sg.opt("quantite"))
            "ignorer" -> (lv.optJSONArray("ignorees") ?: JSONArray().also { lv.put("ignorees", it) }).put(sg.getInt("id"))
            else -> throw Refus(400, "Action inconnue.")
        }
        vue(r, lv)
    }
    // Commentaire pour le fournisseur : gardé avec la livraison et sur la commande reliée.
    route("POST", "api/livraisons/{rid}/{id}/commande") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        lv.put("commentaire", req.texte("texte"))
        r.liste("commandes").objs().firstOrNull { it.optString("id") == lv.optString("commande_id") }?.put("commentaire", req.texte("texte"))
        vue(r, lv)
    }
    route("POST", "api/livraisons/{rid}/{id}/valider") { req ->
        val r = req.resto()
        val lv = r.livraison(req.p("id"))
        val reste = vue(r, lv).getInt("restantes")
        if (reste > 0) throw Refus(400, "Il reste $reste ligne(s) à vérifier.")
        lv.put("statut", "validee").put("valide_par", req.prenom())
        vue(r, lv)
    }
}
