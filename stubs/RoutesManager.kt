// Remplaçant du serveur de l'appli : accueil du gérant et restaurants.
package com.pelriza.serveur

import java.text.Normalizer
import org.json.JSONObject

/** Identifiant lisible tiré du nom et de la ville (« Chez Léa », « Lyon » → chez-lea-lyon). */
private fun identifiant(vararg mots: String): String =
    Normalizer.normalize(mots.filter { it.isNotBlank() }.joinToString("-"), Normalizer.Form.NFD)
        .replace(Regex("\\p{M}"), "").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        .ifEmpty { "restaurant" }

fun Serveur.routesManager() {
    val m = magasin
    // Création d'un restaurant : le compte en devient le gérant ; l'écran du restaurant a son adresse.
    route("POST", "api/manager/restaurants") { req ->
        val c = req.compteRequis()
        val nom = req.texte("name")
        if (nom.length < 2) throw Refus(400, "Donne le nom de ton restaurant.")
        val base = identifiant(nom, req.texte("city"))
        val id = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { m.resto(it) == null }
        val r = m.nouveauResto(id, nom, req.texte("city"))
        req.texte("google").takeIf { it.isNotEmpty() }?.let { r.objet("infos").put("google", it) }
        val membre = Membre(c, r, "manager").also { m.membres.add(it) }
        JSONObject().put("restaurant", m.restoJson(membre, req.hote))
    }
    // Fiche d'un membre du restaurant : son prénom, ses droits, son rôle.
    route("POST", "api/manager/restaurants/{rid}/members/update") { req ->
        val r = req.resto("manager", "gerant")
        val membre = m.membres.firstOrNull { it.resto === r && it.compte.id == req.json.optInt("userId") }
            ?: throw Refus(404, "Membre introuvable.")
        if (req.json.has("prenom")) membre.compte.prenom = req.texte("prenom")
        // Droits d'un équipier (la liste entière) et rôle (équipier ou gérant).
        req.json.optJSONArray("droits")?.let { d -> membre.droits = (0 until d.length()).map { d.getString(it) } }
        req.texte("role").takeIf { it == "equipier" || it == "gerant" }?.let { membre.role = it }
        JSONObject().put("ok", true).put("membre", membreJson(membre))
    }
}
