// Remplaçant du serveur de l'appli : paramètres (équipe, caisse, Komia, modules, Telegram, signalement, compte, administration).
// Les hôtes du dehors n'existent pas ici ; de simples remplaçants gardent la liaison et répondent comme leurs effets se
// verraient :
// - caisses (Zelty, Innovorder) : la liaison est gardée sans ses secrets ; les commandes arrivent ensuite par le webhook
//   caisse/<jeton>/commande (RoutesTablette), dont l'adresse est rendue ;
// - Komia (paie) : la liaison est gardée ; le planning arrive par paie/<jeton>/planning (RoutesStats) ;
// - robot Telegram : api/telegram/lier est la route qu'il appelle quand on écrit « /lier <code> » dans un groupe ;
// - facturation : elle répond « pas payé » (abonnement « essai ») et aucun restaurant n'est pilote ;
// - e-mails : la boîte d'envoi du Magasin ; demandes d'accès : api/demandes, la route du formulaire du site.
// Restaurant.d : "infos" (modules, telegram, telegramCode, telegramLie, pilote, abonnement, ecranCommandeUrl : lus
// par l'appli dans /me), "caisse", "komia", "profils", "signalements".
package com.pelriza.serveur

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registers the manager, account and admin routes on the Serveur, which read and write the
 * Magasin's accounts, memberships and each restaurant's d object. Magasin.infos fills missing
 * defaults into the restaurant's infos object and resets pilote and abonnement on every call, so
 * routes call it before reading those keys. Invitations, access requests, pending account changes
 * and the profile counter live only in this function's closure. An account change must first go
 * through api/compte/code, which stores the code under the account id; api/compte/code/valider
 * then applies the change and drops it.
 */
private val NOMS_MODULES = listOf("attente", "avis", "menage", "commande")
/** Prix par mois après le lancement (€ HT) : chaque module, le pack des trois, l'écran de commande. */
private val TARIFS = JSONObject().put("attente", 29).put("avis", 29).put("menage", 19).put("pack", 59).put("commande", 10)
private const val ROBOT = "restaurant_remplacant_bot"

private fun objs(a: JSONArray?): List<JSONObject> = if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) }
private fun textes(a: JSONArray?): List<String> = if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

/** Ce que l'appli lit du restaurant dans /me : modules (tous actifs au départ sauf l'écran de commande), Telegram,
 *  abonnement tel que la facturation le donne. */
private fun Magasin.infos(r: Restaurant): JSONObject = r.objet("infos").apply {
    if (!has("modules")) put("modules", JSONObject().put("attente", true).put("avis", true).put("menage", true).put("commande", false))
    if (!has("telegram")) put("telegram", JSONObject())
    if (!has("telegramCode")) put("telegramCode", chiffres(6))
    if (!has("telegramLie")) put("telegramLie", false)
    put("pilote", false).put("abonnement", "essai")
}

internal fun membreJson(mb: Membre) = JSONObject().put("userId", mb.compte.id).put("email", mb.compte.email)
    .put("role", mb.role).put("enAttente", mb.compte.motDePasse == null).apply {
        mb.compte.prenom.takeIf { it.isNotBlank() }?.let { put("prenom", it) }
        mb.ecran?.let { put("ecran", it) }
        mb.droits?.let { put("droits", JSONArray(it)) }
    }

/** État de la caisse du restaurant : ventes, attente (depuis les commandes reçues), adresse du webhook Zelty. */
private fun Magasin.etatCaisse(r: Restaurant, hote: String): JSONObject {
    val o = JSONObject().put("moduleAttente", infos(r).optJSONObject("modules")?.optBoolean("attente") == true)
        .put("interne", infos(r).optBoolean("interne"))
    val c = r.d.optJSONObject("caisse") ?: return o
    val p = c.getString("provider")
    val recues = r.d.optJSONArray("commandes")?.length() ?: 0
    o.put("ventes", JSONObject().put("provider", p).put("historiqueComplet", true).put("statut", "ok"))
    o.put("attente", JSONObject().put("provider", p).put("interne", o.optBoolean("interne"))
        .put("statut", if (recues > 0) "ok" else "attente")
        .apply { if (recues == 0) put("message", "Aucune commande reçue de la caisse pour l'instant.") })
    if (p == "zelty") o.put("webhookUrl", "$hote/caisse/${r.jeton}/commande")
    return o
}

private fun etatKomia(r: Restaurant): JSONObject {
    val k = r.d.optJSONObject("komia") ?: return JSONObject().put("relie", false).put("configure", false)
    return JSONObject().put("relie", true).put("configure", true).put("statut", "ok").put("etablissement", k.optString("etablissement"))
        .put("liaison", JSONObject().put("shop", k.optString("shop")).put("staff", 0).put("actif", true))
}

/** Lien d'invitation : le compte de [email] se crée dans l'appli (code par e-mail, puis mot de passe). */
private fun Magasin.inviter(email: String, qui: String, ou: String, hote: String, invitations: MutableMap<String, String>): String {
    val lien = "$hote/invitation/" + jeton(16).also { invitations[it] = email }
    envoyer(email, "$qui t'invite : $ou", "Ouvre l'appli et connecte-toi avec cette adresse pour créer ton compte. Lien : $lien",
        JSONObject().put("lien", lien))
    return lien
}

/** Compte (sans mot de passe tant qu'il n'est pas créé) et appartenance à [r] avec [role]. */
private fun Magasin.membreInvite(email: String, r: Restaurant, role: String, prenom: String = ""): Compte {
    val c = compte(email) ?: nouveauCompte(email).also { it.prenom = prenom }
    if (membres.none { it.compte === c && it.resto === r }) membres.add(Membre(c, r, role))
    return c
}

fun Serveur.routesParametres() {
    val m = magasin
    m.restaurants.forEach { m.infos(it) }
    val invitations = mutableMapOf<String, String>()
    val demandes = mutableListOf<JSONObject>()
    val changements = mutableMapOf<Int, JSONObject>()
    var profilsCrees = 0
    fun Requete.gere(): Restaurant = resto("manager", "gerant").also { m.infos(it) }
    fun Requete.membre(r: Restaurant): Membre = m.membres.firstOrNull { it.resto === r && it.compte.id == json.optInt("userId") }
        ?: throw Refus(404, "Membre introuvable.")

    // Équipe : comptes du restaurant, déplacement, retrait.
    route("GET", "api/manager/restaurants/{rid}/members") { req ->
        val r = req.gere()
        JSONObject().put("membres", JSONArray(m.membres.filter { it.resto === r }.map(::membreJson)))
    }
    route("POST", "api/manager/restaurants/{rid}/members/move") { req ->
        val r = req.gere()
        val mb = req.membre(r)
        val vers = m.resto(req.texte("toRestaurantId"))?.takeIf { v ->
            m.membres.any { it.compte === req.compteRequis() && it.resto === v && it.role in listOf("manager", "gerant") }
        } ?: throw Refus(403, "Tu n'as pas accès à ce restaurant.")
        if (m.membres.none { it.compte === mb.compte && it.resto === vers }) m.membres.add(Membre(mb.compte, vers, mb.role, mb.droits, mb.ecran))
        if (!req.json.optBoolean("garder")) m.membres.remove(mb)
        JSONObject().put("ok", true)
    }
    route("POST", "api/manager/restaurants/{rid}/members/remove") { req ->
        val mb = req.membre(req.gere())
        if (mb.compte === req.compteRequis()) throw Refus(400, "Tu ne peux pas te retirer toi-même.")
        m.membres.remove(mb)
        JSONObject().put("ok", true)
    }
    // Identifiants d'un écran du restaurant : un compte tablette, mot de passe neuf rendu une seule fois.
    route("POST", "api/manager/restaurants/{rid}/ecrans") { req ->
        val r = req.gere()
        val ecran = req.texte("ecran").takeIf { it == "devant" || it == "cuisine" } ?: throw Refus(400, "Écran inconnu.")
        val email = "$ecran.${r.id}@tablette.local"
        val c = m.compte(email) ?: m.nouveauCompte(email)
        c.motDePasse = m.jeton(10)
        if (m.membres.none { it.compte === c && it.resto === r }) m.membres.add(Membre(c, r, "resto", ecran = ecran))
        JSONObject().put("email", email).put("motDePasse", c.motDePasse)
    }

    // Profils : les personnes de l'équipe, puis leur invitation.
    fun profilJson(p: JSONObject) = JSONObject(p.toString()).apply {
        // Invitation faite et mot de passe créé : le compte existe.
        if (has("userId") && m.comptes.any { it.id == optInt("userId") && it.motDePasse != null }) put("statut", "cree")
    }
    fun Requete.profil(r: Restaurant): JSONObject = objs(r.liste("profils")).firstOrNull { it.optInt("id") == p("id").toIntOrNull() }
        ?: throw Refus(404, "Profil introuvable.")
    fun Requete.remplir(p: JSONObject): JSONObject {
        if (texte("prenom").isEmpty()) throw Refus(400, "Donne au moins son prénom.")
        for (k in listOf("prenom", "nom", "email", "telephone", "notes")) p.put(k, texte(k))
        p.put("naissance", json.opt("naissance") ?: JSONObject.NULL)
        return JSONObject().put("profil", profilJson(p))
    }
    route("GET", "api/manager/restaurants/{rid}/profils") { req ->
        JSONObject().put("profils", JSONArray(objs(req.gere().liste("profils")).map(::profilJson)))
    }
    route("POST", "api/manager/restaurants/{rid}/profils") { req ->
        val r = req.gere()
        val p = JSONObject().put("id", ++profilsCrees)
        req.remplir(p).also { r.liste("profils").put(p) }
    }
    route("PUT", "api/manager/restaurants/{rid}/profils/{id}") { req -> val r = req.gere(); req.remplir(req.profil(r)) }
    route("DELETE", "api/manager/restaurants/{rid}/profils/{id}") { req ->
        val r = req.gere()
        val p = req.profil(r)
        val l = r.liste("profils")
        (0 until l.length()).firstOrNull { l.optJSONObject(it) === p }?.let { l.remove(it) }
        JSONObject().put("ok", true)
    }
    route("POST", "api/manager/restaurants/{rid}/profils/{id}/inviter") { req ->
        val r = req.gere()
        val p = req.profil(r)
        val email = p.optString("email").trim().lowercase()
        if (!email.contains("@")) throw Refus(400, "Ajoute son e-mail pour l'inviter.")
        val role = req.texte("role").ifEmpty { "equipier" }
        val moi = req.compteRequis()
        if (role !in listOf("equipier", "gerant")) throw Refus(400, "Rôle inconnu.")
        if (role == "gerant" && m.membres.none { it.compte === moi && it.resto === r && it.role == "manager" })
            throw Refus(403, "Seul le manager fait entrer un gérant.")
        val restos = textes(req.json.optJSONArray("restaurants")).ifEmpty { listOf(r.id) }.map { id ->
            m.resto(id)?.takeIf { v -> m.membres.any { it.compte === moi && it.resto === v && it.role in listOf("manager", "gerant") } }
                ?: throw Refus(403, "Tu n'as pas accès à ce restaurant.")
        }
        val c = restos.map { m.membreInvite(email, it, role, p.optString("prenom")) }.first()
        p.put("statut", "invite").put("userId", c.id).put("role", role)
        val lien = m.inviter(email, moi.prenom.ifBlank { moi.email }, restos.joinToString(", ") { it.nom }, req.hote, invitations)
        JSONObject().put("profil", profilJson(p)).put("envoye", true).put("link", lien)
    }
    route("GET", "invitation/{jeton}", public = true) { req ->
        val email = invitations[req.p("jeton")] ?: throw Refus(404, "Cette invitation n'est plus valable.")
        JSONObject().put("email", email).put("message", "Ouvre l'appli et connecte-toi avec $email : un code t'est envoyé pour créer ton mot de passe.")
    }

    // Caisse : Zelty (clé API et numéro du restaurant) ou Innovorder (comptes de gestion et de l'écran de cuisine).
    route("GET", "api/manager/restaurants/{rid}/caisse") { req -> m.etatCaisse(req.gere(), req.hote) }
    route("POST", "api/manager/restaurants/{rid}/caisse") { req ->
        val r = req.resto("manager").also { m.infos(it) }
        val numero = req.texte("restaurantRef")
        val lien = when (req.texte("provider")) {
            "zelty" -> {
                if (req.texte("apiKey").length < 16) throw Refus(400, "Clé API Zelty refusée.")
                JSONObject().put("provider", "zelty")
            }
            "innovorder" -> {
                val gestion = req.texte("email").isNotEmpty() && req.texte("password").isNotEmpty()
                val kds = req.texte("kdsEmail").isNotEmpty() && req.texte("kdsPassword").isNotEmpty()
                if (!gestion && !kds) throw Refus(400, "Identifiants Innovorder refusés.")
                JSONObject().put("provider", "innovorder").put("email", req.texte("email")).put("kdsEmail", req.texte("kdsEmail"))
            }
            else -> throw Refus(400, "Caisse inconnue.")
        }
        // Le compte de la caisse peut tenir plusieurs restaurants : il faut dire lequel.
        if (numero.isEmpty()) throw Refus(400, "Indique le numéro du restaurant dans la caisse.")
        r.d.put("caisse", lien.put("restaurantRef", numero).put("le", Instant.now().toString()))
        m.infos(r).put("ecranCommandeUrl", m.ecranUrl(r, req.hote) + "/commandes.json")
        m.etatCaisse(r, req.hote).put("nom", r.nom)
    }

    // Komia : liaison de la paie, puis retrait de l'accès.
    route("GET", "api/manager/restaurants/{rid}/komia") { req -> etatKomia(req.gere()) }
    route("POST", "api/manager/restaurants/{rid}/komia") { req ->
        val r = req.resto("manager")
        if (!req.texte("email").contains("@") || req.json.optString("motDePasse").length < 4) throw Refus(400, "Identifiants Komia refusés.")
        val shop = req.json.optString("shopId").ifEmpty { req.json.optString("equipeId") }.ifEmpty { r.id }
        r.d.put("komia", JSONObject().put("email", req.texte("email")).put("shop", shop).put("etablissement", r.nom))
        etatKomia(r)
    }
    route("DELETE", "api/manager/restaurants/{rid}/komia") { req -> req.resto("manager").d.remove("komia"); JSONObject().put("ok", true) }

    // Modules : interrupteurs du restaurant et envoi de chacun dans le groupe Telegram.
    route("GET", "api/manager/restaurants/{rid}/modules") { req ->
        val i = m.infos(req.gere())
        JSONObject().put("tarifs", TARIFS).put("modules", i.getJSONObject("modules")).put("telegram", i.getJSONObject("telegram"))
    }
    route("POST", "api/manager/restaurants/{rid}/modules") { req ->
        val r = req.resto("manager")
        val i = m.infos(r)
        val module = req.texte("module").takeIf { it in NOMS_MODULES } ?: throw Refus(400, "Module inconnu.")
        val o = JSONObject().put("ok", true)
        if (req.json.has("enabled")) {
            val on = req.json.optBoolean("enabled")
            i.getJSONObject("modules").put(module, on)
            if (on && module == "attente" && !r.d.has("caisse")) o.put("avertissement", "Relie ta caisse : l'attente se calcule de ses commandes.")
            if (on && module == "avis" && r.objet("infos").optString("google").isEmpty())
                o.put("avertissement", "Ajoute la fiche Google (Informations) : les avis en viennent.")
        }
        if (req.json.has("telegram")) i.getJSONObject("telegram").put(module, req.json.optBoolean("telegram"))
        o.put("modules", i.getJSONObject("modules")).put("telegram", i.getJSONObject("telegram"))
    }
    route("GET", "api/manager/restaurants/{rid}/telegram") { req ->
        val i = m.infos(req.gere())
        JSONObject().put("robot", ROBOT).put("code", i.getString("telegramCode")).put("lie", i.optBoolean("telegramLie"))
    }
    // Le robot Telegram : « /lier <code> » écrit dans un groupe relie ce groupe au restaurant du code.
    route("POST", "api/telegram/lier", public = true) { req ->
        val r = m.restaurants.firstOrNull { m.infos(it).getString("telegramCode") == req.texte("code") }
            ?: throw Refus(404, "Code inconnu.")
        m.infos(r).put("telegramLie", true).put("telegramGroupe", req.texte("groupe"))
        JSONObject().put("ok", true).put("restaurant", r.nom)
    }

    route("POST", "api/manager/restaurants/{rid}/report") { req ->
        val r = req.resto()
        val texte = req.texte("message").ifEmpty { throw Refus(400, "Écris le problème.") }
        r.liste("signalements").put(JSONObject().put("message", texte).put("par", req.compteRequis().email).put("at", Instant.now().toString()))
        JSONObject().put("ok", true)
    }

    // Mon compte : changement d'adresse ou de mot de passe confirmé par un code, suppression.
    route("POST", "api/compte/code") { req ->
        val c = req.compteRequis()
        val champ = req.texte("champ")
        val valeur = req.texte("valeur")
        val a = when (champ) {
            "mdp" -> if (req.json.optString("valeur").length < 8) throw Refus(400, "Le mot de passe doit faire au moins 8 caractères.") else c.email
            "email" -> valeur.lowercase().also {
                if (!it.contains("@")) throw Refus(400, "Adresse e-mail invalide.")
                if (m.compte(it) != null) throw Refus(400, "Cette adresse a déjà un compte.")
            }
            else -> throw Refus(400, "Changement inconnu.")
        }
        val code = m.chiffres(6)
        changements[c.id] = JSONObject().put("champ", champ).put("valeur", if (champ == "mdp") req.json.optString("valeur") else a).put("code", code)
        m.envoyer(a, "Ton code de confirmation", "Code : $code", JSONObject().put("code", code))
        JSONObject().put("ok", true)
    }
    route("POST", "api/compte/code/valider") { req ->
        val c = req.compteRequis()
        val ch = changements[c.id]?.takeIf { it.getString("code") == req.texte("code") && it.getString("champ") == req.texte("champ") }
            ?: throw Refus(400, "Ce code est incorrect.")
        changements.remove(c.id)
        if (ch.getString("champ") == "mdp") c.motDePasse = ch.getString("valeur") else c.email = ch.getString("valeur")
        JSONObject().put("ok", true)
    }
    route("DELETE", "api/manager/account") { req ->
        val c = req.compteRequis()
        if (req.texte("email").lowercase() != c.email) throw Refus(400, "Ce n'est pas l'adresse de ton compte.")
        // Les restaurants dont il est le seul à gérer partent avec lui.
        val seuls = m.membresDe(c).filter { mb -> mb.role in listOf("manager", "gerant") &&
            m.membres.none { it.resto === mb.resto && it.compte !== c && it.role in listOf("manager", "gerant") } }.map { it.resto }
        m.restaurants.removeAll(seuls)
        m.membres.removeAll { it.compte === c || it.resto in seuls }
        m.sessions.values.removeAll { it === c }
        m.comptes.remove(c)
        JSONObject().put("ok", true)
    }

    // Administration : compte admin seulement.
    fun Requete.admin(): Compte = compteRequis().takeIf { it.admin } ?: throw Refus(403, "Réservé à l'administration.")
    route("POST", "api/demandes", public = true) { req ->
        if (req.texte("restaurant").isEmpty() || !req.texte("email").contains("@")) throw Refus(400, "Donne le restaurant et ton e-mail.")
        val d = JSONObject(req.json.toString()).put("id", demandes.size + 1).put("at", Instant.now().toString())
        demandes.add(d)
        JSONObject().put("ok", true).put("id", d.getInt("id"))
    }
    route("GET", "api/admin") { req ->
        req.admin()
        val restos = m.restaurants.map { r ->
            val i = m.infos(r)
            JSONObject().put("id", r.id).put("name", r.nom).put("ville", r.ville)
                .put("comptes", m.membres.count { it.resto === r }).put("commandes", r.d.optJSONArray("commandes")?.length() ?: 0)
                .put("modules", JSONArray(i.getJSONObject("modules").let { o -> o.keySet().filter { o.optBoolean(it) } }))
                .put("abonnement", i.getString("abonnement"))
                .apply { r.d.optJSONObject("caisse")?.let { put("caisse", it.getString("provider")) } }
        }
        val alertes = m.restaurants.flatMap { r -> objs(r.d.optJSONArray("signalements")).map { JSONObject(it.toString())
            .put("restaurant", r.nom).put("kind", "signalement") } }.sortedByDescending { it.optString("at") }
        JSONObject().put("demandes", JSONArray(demandes.filter { !it.optBoolean("traitee") }))
            .put("restaurants", JSONArray(restos)).put("alertes", JSONArray(alertes))
    }
    route("POST", "api/admin/demandes/{id}/traitee") { req ->
        req.admin()
        (demandes.firstOrNull { it.optInt("id") == req.p("id").toIntOrNull() } ?: throw Refus(404, "Demande introuvable."))
            .put("traitee", true)
        JSONObject().put("ok", true)
    }
    // Un restaurant et son gérant : le gérant reçoit le lien qui crée son compte.
    route("POST", "api/admin/restaurants") { req ->
        val moi = req.admin()
        val email = req.texte("gerantEmail").lowercase()
        if (req.texte("name").length < 2 || !email.contains("@")) throw Refus(400, "Donne le nom du restaurant et l'e-mail du gérant.")
        val base = req.texte("name").lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "restaurant" }
        val id = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }.first { m.resto(it) == null }
        val r = m.nouveauResto(id, req.texte("name"), req.texte("city"))
        m.infos(r)
        req.texte("google").takeIf { it.isNotEmpty() }?.let { r.objet("infos").put("google", it) }
        m.membreInvite(email, r, "manager")
        val lien = m.inviter(email, moi.prenom.ifBlank { "L'administration" }, r.nom, req.hote, invitations)
        JSONObject().put("restaurant", JSONObject().put("id", r.id).put("name", r.nom)).put("lien", lien)
    }
}
