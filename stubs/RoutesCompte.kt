// Remplaçant du serveur de l'appli : connexion par mot de passe ou code e-mailé, création de compte, session,
// comptes et restaurants du compte, version Android.
package com.pelriza.serveur

import org.json.JSONArray
import org.json.JSONObject

private const val DUREE_CODE = 15 * 60_000L

private fun Requete.connecter(c: Compte): JSONObject {
    val s = serveur.magasin.ouvrirSession(c)
    ex.responseHeaders.add("Set-Cookie", "session=$s; Path=/; Max-Age=2592000; HttpOnly")
    return JSONObject().put("ok", true)
}

private fun Requete.email(): String = texte("email").lowercase().also {
    if (!it.contains("@")) throw Refus(400, "Adresse e-mail invalide.")
}

private fun Magasin.envoyerCode(email: String) {
    val code = chiffres(6)
    codes[email] = code to System.currentTimeMillis() + DUREE_CODE
    // In this stub the code is never mailed: envoyer only keeps the message, with the code under
    // "code", in the in-memory boite list, and prints it when console is set, whereas the real
    // server emails it to the address.
    envoyer(email, "Ton code de connexion", "Code : $code (valable 15 minutes)", JSONObject().put("code", code))
}

private fun Requete.ticket(): String = serveur.magasin.tickets.remove(texte("ticket"))
    ?: throw Refus(400, "Ce lien n'est plus valable : redemande un code.")

fun Serveur.routesCompte() {
    val m = magasin
    route("POST", "api/auth/start", public = true) { req ->
        val email = req.email()
        val c = m.compte(email)
        if (c?.motDePasse != null) JSONObject().put("step", "password").put("nouveau", false)
        else { m.envoyerCode(email); JSONObject().put("step", "code").put("nouveau", c == null) }
    }
    route("POST", "api/auth/login", public = true) { req ->
        val c = m.compte(req.email())
        if (c?.motDePasse == null || c.motDePasse != req.json.optString("password"))
            throw Refus(401, "Adresse ou mot de passe incorrect.")
        req.connecter(c)
    }
    route("POST", "api/auth/forgot", public = true) { req -> m.envoyerCode(req.email()); JSONObject().put("ok", true) }
    route("POST", "api/auth/verify-code", public = true) { req ->
        val email = req.email()
        val (code, fin) = m.codes[email] ?: throw Refus(400, "Aucun code en cours : redemande un code.")
        if (code != req.texte("code") || System.currentTimeMillis() > fin) throw Refus(400, "Ce code est incorrect ou expiré.")
        m.codes.remove(email)
        JSONObject().put("ticket", m.jeton(24).also { m.tickets[it] = email })
    }
    route("POST", "api/auth/connexion-code", public = true) { req ->
        val email = req.ticket()
        req.connecter(m.compte(email) ?: throw Refus(404, "Aucun compte pour cette adresse : crée ton mot de passe."))
    }
    route("POST", "api/auth/set-password", public = true) { req ->
        val mdp = req.json.optString("password")
        if (mdp.length < 8) throw Refus(400, "Le mot de passe doit faire au moins 8 caractères.")
        val email = req.ticket()
        val c = m.compte(email) ?: m.nouveauCompte(email)
        c.motDePasse = mdp
        req.connecter(c)
    }
    route("POST", "api/auth/logout", public = true) { req ->
        req.session?.let { m.sessions.remove(it) }
        req.ex.responseHeaders.add("Set-Cookie", "session=; Path=/; Max-Age=0")
        JSONObject().put("ok", true)
    }
    route("GET", "api/android-version", public = true) { m.version }
    route("GET", "api/equipe/restaurants") { req ->
        val c = req.compteRequis()
        JSONObject().put("restaurants", JSONArray(m.membresDe(c).filter { it.role == "resto" || it.role == "equipier" }
            .map { m.restoJson(it, req.hote) }))
    }
    route("GET", "api/manager/me") { req ->
        val c = req.compteRequis()
        JSONObject().put("userId", c.id).put("email", c.email).put("prenom", c.prenom).put("admin", c.admin)
            .put("restaurants", JSONArray(m.membresDe(c).filter { it.role == "manager" || it.role == "gerant" }
                .map { m.restoJson(it, req.hote) }))
    }
}
