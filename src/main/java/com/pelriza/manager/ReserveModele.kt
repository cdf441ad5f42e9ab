package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/**
 * Îlot Réserve d'un manager : télécharge reserve/etat.json, envoie ses réponses
 * via reserve/set et lit le journal.
 */
class ReserveModele(val url: String) {

  var e by mutableStateOf<JSONObject?>(null)
  var message by mutableStateOf<String?>(null)
  var prenom: String = "Manager"
  var sorties by mutableStateOf<List<JSONObject>>(emptyList())
  /** État de la descente de réserve. */
  var suivi by mutableStateOf<JSONObject?>(null)
  /** Bilan composé à la clôture de la descente. */
  var bilan by mutableStateOf<String?>(null)

  suspend fun charger() {
    try {
      e = JSONObject(Api.tabletteLire(url, "reserve/etat.json") as String)
      message = null
    } catch (ex: Exception) {
      // Only this exact message counts as a lost connection. Every other failure, including JSON
      // parsing, gets the generic text.
      message = if (ex is ApiErreur && ex.message == "Pas de connexion au serveur.")
        "Impossible de joindre le serveur."
      else
        "Les données du serveur n'ont pas pu être lues."
    }
  }

  suspend fun demarrer() {
    // prenom is set before loading because every request sends it as "from". Until then it stays
    // "Manager".
    prenom = Api.monPrenom()
    charger()
  }

  val zones: List<JSONObject>
    get() = objets(e?.o("fiche")?.a("zones"))

  fun enRupture(item: JSONObject): Boolean {
    val list = e?.optJSONArray("enRupture") ?: return false
    for (i in 0 until list.length()) if (list.optString(i) == item.optString("id")) return true
    return false
  }

  fun besoin(item: JSONObject): Int {
    val kg = item.i("kg")
    if (item.s("groupe") != null && kg != null) {
      // Grouped items with a kg weight take their need from kebab.defaut, keyed by the kg as text.
      // A missing key gives 0.
      return e?.o("kebab")?.o("defaut")?.i(kg.toString()) ?: 0
    }
    val cible = item.i("cible") ?: return 0
    if (cible <= 0) return 0
    val prev = e?.o("prevision")
    val facteur = if (prev?.b("ok") == true) {
      prev.o("facteurFamille")?.d(item.s("fam") ?: "global") ?: 1.0
    } else 1.0
    // The forecast can only raise the target. With cible 10, a factor of 1.26 gives round(12.6) =
    // 13, while a factor of 0.8 gives 8, so 10 is kept.
    return maxOf(cible, Math.round(cible * facteur).toInt())
  }

  data class Etat(val qty: Int, val monte: Boolean, val indispo: Boolean, val by: String?)

  fun etat(item: JSONObject): Etat {
    val l = e?.o("jour")?.o("items")?.o(item.optString("id"))
    /**
     * When this item has no line in jour.items, the quantity defaults to the computed need, not
     * raised, not unavailable, and with no author.
     */
    return if (l != null) {
      Etat(
        qty = l.i("qty") ?: 0,
        monte = l.b("monte") ?: false,
        indispo = l.b("indispo") ?: false,
        by = l.s("by")
      )
    } else Etat(besoin(item), false, false, null)
  }

  /** Extras du jour de la réserve, triés par nom. */
  val extras: List<Pair<String, JSONObject>>
    get() {
      val ex = e?.o("jour")?.o("extras") ?: return emptyList()
      return ex.keys().asSequence().sorted().mapNotNull { k -> ex.optJSONObject(k)?.let { k to it } }.toList()
    }

  suspend fun envoyer(item: JSONObject, champ: Map<String, Any>) {
    try {
      // Keys in champ come last, so they override id and from when they clash.
      Api.tabletteEnvoyer(url, "reserve/set", mapOf("id" to item.optString("id"), "from" to prenom) + champ)
      charger()
    } catch (ex: Exception) { message = ex.message }
  }

  suspend fun extra(nom: String, champ: Map<String, Any>) {
    try {
      Api.tabletteEnvoyer(url, "reserve/extra", mapOf("name" to nom, "from" to prenom) + champ)
      charger()
    } catch (ex: Exception) { message = ex.message }
  }

  suspend fun journal() {
    try {
      val r = JSONObject(Api.tabletteLire(url, "reserve/journal.json") as String)
      // On any failure the previous sorties list stays.
      sorties = objets(r.a("sorties"))
    } catch (_: Exception) {}
  }

  /** État de la descente de réserve depuis le serveur. */
  suspend fun descentes() {
    try {
      suivi = JSONObject(Api.tabletteLire(url, "reserve/descentes.json") as String)
    } catch (_: Exception) {}
  }

  /** Envoie une action de descente au serveur. */
  suspend fun descente(action: String, par: String? = null,
                       demandes: List<Map<String, Any>> = emptyList(),
                       extras: List<Map<String, Any>> = emptyList()) {
    try {
      val rep = Api.tabletteEnvoyer(url, "reserve/descente", mapOf(
        "action" to action,
        "from" to (par ?: prenom),
        "demandes" to demandes,
        "extras" to extras,
      )) as JSONObject
      // descentes runs first so the bilan below reads a fresh "dernier". If it fails quietly, the
      // previous suivi is used.
      descentes()
      // On recharge aussi l'état.
      charger()
      // À la clôture, on compose le bilan (texte du serveur + durées).
      if (action == "fin") {
        val texte = rep.s("texte") ?: ""
        val durees = suivi?.optJSONObject("dernier")?.let { d ->
          durees(d).joinToString(" · ") { it.first + " " + texteDuree(it.second.toDouble()) }
        }
        // Without a "dernier" entry, the bilan is only the server text.
        bilan = texte + (if (durees == null) "" else "\n\n" + durees)
      }
    } catch (ex: Exception) { message = ex.message }
  }

  /** Ouvre un comptage de la réserve. */
  suspend fun commencerComptage() {
    try {
      Api.tabletteEnvoyer(url, "reserve/compte-debut", mapOf("from" to prenom))
      charger()
    } catch (ex: Exception) { message = ex.message }
  }

  /** Envoie un ajout à la réserve. */
  suspend fun ajout(nom: String, qty: Int) {
    try {
      Api.tabletteEnvoyer(url, "reserve/ajout", mapOf("nom" to nom, "qty" to qty, "from" to prenom))
      // An addition refreshes only the descent state, not e.
      descentes()
    } catch (ex: Exception) { message = ex.message }
  }

  /** Retire un ajout (par son index). */
  suspend fun supprimerAjout(index: Int) {
    try {
      Api.tabletteEnvoyer(
        url,
        "reserve/ajout",
        mapOf("action" to "supprimer", "i" to index, "from" to prenom),
      )
      descentes()
    } catch (ex: Exception) { message = ex.message }
  }

  /** Valide le comptage. */
  suspend fun validerComptage() {
    try {
      Api.tabletteEnvoyer(url, "reserve/compte-valide", mapOf("from" to prenom))
      charger()
    } catch (ex: Exception) { message = ex.message }
  }

  /** Enregistre le stock d'un produit. */
  suspend fun inventaire(nom: String, qte: String) {
    try {
      Api.tabletteEnvoyer(url, "stock/set", mapOf("name" to nom, "qty" to qte, "from" to prenom))
      charger()
    } catch (ex: Exception) { message = "Stock non enregistré : " + ex.message }
  }

  /** Prépare un nouveau comptage : chaque article encore sans ligne du jour (tous si [ecraser]) reçoit son besoin. */
  suspend fun preremplir(ecraser: Boolean) {
    charger()
    for (item in zones.flatMap { objets(it.a("items")) })
      if (ecraser || e?.o("jour")?.o("items")?.o(item.optString("id")) == null) envoyer(item, mapOf("qty" to besoin(item)))
  }

  /** « Il y en a » : lève l'indisponibilité du jour et la rupture notée sur l'article. */
  suspend fun markAvailable(item: JSONObject) = envoyer(item, mapOf("indispo" to false, "dispo" to true))

  /** « Pas besoin » : rien à monter pour cet article. */
  suspend fun clearNeed(item: JSONObject) = envoyer(item, mapOf("qty" to 0))

  /** « Remettre » : la quantité revient au besoin calculé. */
  suspend fun restoreNeed(item: JSONObject, besoin: Int) = envoyer(item, mapOf("qty" to besoin))

  suspend fun setQty(item: JSONObject, qty: Int) = envoyer(item, mapOf("qty" to qty))
}
