/*
 * Compares each successful data read with the ids kept from the previous one and plays the
 * matching sound: lire runs once per read and echec once per failed read. The first lire only
 * stores order and message ids as a baseline, so items already present never sound. Fields holding
 * the last alert times space out repeated delay, outage and surge alerts.
 */
package com.pelriza.manager

import org.json.JSONObject

/**
 * Surveille chaque lecture des données et joue les sons qui vont avec :
 *  - nouvelle commande, message du QG, retard en rush ;
 *  - "Affluence à venir" : la prévision atteint l'objectif 5 min plus loin alors que
 *    l'attente est encore basse ;
 *  - panne après plusieurs échecs d'affilée.
 */
class Veille {
    /** (minutes avant la hausse) — pour afficher "affluence d'ici ~N min", en plus du son. */
    var surAfflux: ((Int) -> Unit)? = null
    private var avis: Set<String>? = null
    /**
     * Ids from the previous read. While this is null, before the first lire, the new-order check
     * is skipped.
     */
    private var commandes: Set<String>? = null
    private var messages: Set<String>? = null
    /**
     * Time in ms of the last delay sound, used for the 30 s gap.
     */
    private var dernierRetard = 0L
    private var dernierePanne = 0L
    private var echecs = 0
    private var hausseVue = 0.0   // timestamp (ms) de la dernière hausse signalée — évite de la rejouer

    /** Échec de lecture : à partir de 4 d'affilée, son de panne (au plus une fois par minute). */
    fun echec() {
        // The counter keeps growing past 4, so the sound repeats at most every 60 s while failures
        // go on. lire resets it to 0.
        if (++echecs >= 4 && System.currentTimeMillis() - dernierePanne > 60_000) {
            dernierePanne = System.currentTimeMillis(); Sons.panne()
        }
    }

    fun lire(d: JSONObject, cuisine: Boolean) {
        echecs = 0
        val now = System.currentTimeMillis()
        // Orders flagged drinksOnly are removed before both the id set and the new-order test, so
        // they never sound.
        val ngl = d.a("ngLog").objets().filterNot { it.b("drinksOnly") == true }
        val ng = d.o("ng")
        val sv = d.o("seuils")
        // With no thresholds object the target is 7.0, and the delay and surge tests use it too.
        val objectif = sv?.d("objectif") ?: 7.0
        val prev = ng?.o("forecast")
        val t0 = isoMs(prev?.s("start"))
        val step = prev?.d("stepSec"); val values = prev?.a("values")
        val a = ng?.d("firstOrderWaitMin") ?: 0.0
        val rush = ng?.b("inRush") == true

        // 1) NOUVELLE COMMANDE (tout écran) : id inconnu et pas encore terminée (endTime null).
        val ids = ngl.mapNotNull { it.opt("id")?.toString() ?: it.opt("orderNumber")?.toString() }.toSet()
        val prev1 = commandes
        // An order is new only if its id is missing from the previous set and its endTime is null.
        // When there is no id, orderNumber is used instead.
        if (prev1 != null && ngl.any {
                (it.opt("id")?.toString() ?: it.opt("orderNumber")?.toString()) !in prev1 && it.s("endTime") == null
            }) Sons.commande()
        // This set is replaced on every read, so an order counts as new for a single read only.
        commandes = ids

        if (!cuisine) {
            // 2) MESSAGE DU QG (hors écran cuisine) — tout message manager nouveau
            val ml = d.a("messages").objets().filterNot { it.b("deleted") == true }
            val mids = ml.mapNotNull { it.opt("id")?.toString() }.toSet()
            val pm = messages
            // Only the first new message marked manager plays. A text starting with "!" is passed
            // to Sons.message as true.
            if (pm != null) ml.firstOrNull { it.opt("id")?.toString() !in pm && it.b("manager") == true }?.let {
                val txt = it.optString("text").trim(); Sons.message(txt.startsWith("!"))
            }
            messages = mids
        }

        // 3) RETARD en rush : attente de la 1re commande à l'objectif ou plus (anti-spam 30 s)
        if (rush && a >= objectif && now - dernierRetard > 30_000) { dernierRetard = now; Sons.retard() }

        // 4) AFFLUX à venir (tout écran) : tant que l'attente reste sous 60 % de l'objectif, on lit
        //    la prévision au créneau situé 5 min plus loin ; s'il atteint l'objectif, on alerte
        //    (au plus une fois par 30 min, si le réglage "sons/afflux" de l'écran le permet).
        if (t0 != null && step != null && step > 0 && values != null && a < objectif * 0.6) {
            // Index of the slot that covers now plus 5 minutes. If now is 10 min after t0 and the
            // step is 300 s, (600000 + 300000) / 300000 gives 3.
            val i = ((now + 5 * 60_000 - t0) / (step * 1000.0)).toInt()
            // An index outside the values gives 0.0, so no alert unless the target is zero or
            // less.
            val v = if (i in 0 until values.length()) values.optDouble(i) else 0.0
            val te = t0 + i * step * 1000.0
            // The 30-minute gap compares slot start times, so the same slot or any slot near it
            // plays only once.
            if (v >= objectif && te - hausseVue > 30 * 60_000 && reglageEcran(d, "sons", "afflux")) {
                hausseVue = te; Sons.hausse()
                // Compte à rebours jusqu'à la hausse.
                val minutes = Math.max(1, ((te - now) / 60_000).toInt())
                surAfflux?.invoke(minutes)
            }
        }
    }
}
