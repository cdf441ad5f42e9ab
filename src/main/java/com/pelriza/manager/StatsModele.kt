package com.pelriza.manager

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Statistiques : état, chargement et navigation entre périodes.
 */
class StatsModele {
    var periode by mutableStateOf("mois") // jour | semaine | mois | trimestre

    // filtre par canal : « tout », « liv » (livraison) ou sur place ; préférence mémorisée (statsCanal)
    var canal by mutableStateOf(Api.prefs.getString("statsCanal", "tout") ?: "tout")

    // vrai si au moins une journée chargée porte un CA livré
    var aLivraison by mutableStateOf(false)

    // repère de la période, initialisé sur le jour de service
    var repere by mutableStateOf(jourServiceStat())

    // journées de la période et de la période précédente
    var jours by mutableStateOf<List<Journee>>(emptyList())
    var avant by mutableStateOf<List<Journee>>(emptyList())

    // même période l'an passé · prévision · même mois l'an passé (mois seulement)
    var annee by mutableStateOf<List<Journee>>(emptyList())
    var prevision by mutableStateOf<List<Journee>>(emptyList())
    var anneeMois by mutableStateOf<ServiceStat?>(null)

    // source des ventes ; sourceConnue passe à vrai dès que la réponse des ventes a été lue
    var source by mutableStateOf<JSONObject?>(null)
    var sourceConnue by mutableStateOf(false)

    // répartition renvoyée avec les ventes
    var repartition by mutableStateOf<JSONObject?>(null)
    var message by mutableStateOf<String?>(null)
    var charge by mutableStateOf(false)

    // seuils qualité service, remplacés par les réglages du restaurant quand ils sont lus
    var objectif by mutableDoubleStateOf(7.0)
    var orange by mutableDoubleStateOf(5.0)

    // cache des commandes par mois (clé YYYY-MM)
    private val cache = mutableMapOf<String, List<JSONObject>>()

    /**
     * Any value other than jour, mois or semaine is treated as a quarter.
     */
    val bornes: Pair<LocalDate, LocalDate> get() = when (periode) {
        "jour" -> repere to repere
        "mois" -> repere.withDayOfMonth(1).let { it to it.plusMonths(1).minusDays(1) }
        "semaine" -> repere.with(DayOfWeek.MONDAY).let { it to it.plusDays(6) }
        else -> repere.withDayOfMonth(1).minusMonths(2)
            .let { it to it.plusMonths(3).minusDays(1) } // 3 mois : le dernier + les 2 avant
    }

    // période de comparaison : 7 jours plus tôt pour jour et semaine, sinon la période qui précède
    val bornesAvant: Pair<LocalDate, LocalDate> get() {
        val (fr, to) = bornes
        return when (periode) {
            "jour", "semaine" -> fr.minusDays(7) to to.minusDays(7)
            "mois" -> fr.minusMonths(1) to fr.minusDays(1)
            else -> fr.minusMonths(3) to fr.minusDays(1)
        }
    }

    // le repère ne va pas au-delà d'un an après le jour de service
    private val limiteFutur: LocalDate get() = jourServiceStat().plusMonths(12)

    val suivantPossible: Boolean get() = bornes.second < limiteFutur

    // période entièrement dans le futur
    val futur: Boolean get() = bornes.first > jourServiceStat()

    // la période contient-elle le jour de service ?
    val enCours: Boolean get() = jourServiceStat().let { it in bornes.first..bornes.second }

    // libellé de la période en toutes lettres (« aujourd'hui, » quand on est sur le jour de service)
    val periodeLongue: String get() = bornes.let { (fr, to) ->
        when (periode) {
            "jour" -> ((if (fr == jourServiceStat()) "aujourd'hui, " else "le ") +
                fmt(fr, "EEEE d MMMM"))
            "semaine" -> ("la semaine du " + court(fr) + " au " + court(to))
            "mois" -> titreMois(fr).lowercase()
            else -> "les 3 mois " + titre.lowercase()
        }
    }

    // libellé court de la période
    val titre: String get() = bornes.let { (fr, to) ->
        when (periode) {
            "semaine" -> court(fr) + " \u2013 " + court(to)
            "mois" -> titreMois(fr)
            "jour" -> fmt(fr, "EEEE d MMMM").let { s ->
                if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)
            }
            else -> fmt(fr, "MMM").replaceFirstChar { c -> c.uppercase() } + " \u2013 " + titreMois(to)
        }
    }

    // décale la période d'un cran (±1) puis recharge
    suspend fun decaler(r: String, sens: Long) {
        repere = when (periode) {
            "jour" -> repere.plusDays(sens)
            "mois" -> repere.plusMonths(sens)
            "semaine" -> repere.plusDays(7 * sens)
            else -> repere.plusMonths(3 * sens)
        }
        // Keeps the marker from moving more than twelve months past the service day.
        if (repere > limiteFutur) repere = limiteFutur
        charger(r)
    }

    private suspend fun mois(r: String, cle: String): List<JSONObject> {
        // le mois du jour de service n'est jamais servi depuis le cache
        if (cle != jourServiceStat().toString().take(7)) cache[cle]?.let { return it }
        val arr = Api.tab("api/restaurants/$r/calendar?month=$cle")
        return objets(arr).also { cache[cle] = it }
    }

    // Journées d'une plage [d, f] ayant au moins une commande, depuis les ventes par jour (midi/soir,
    // part livrée selon le canal) et le chrono des commandes.
    private fun journees(
        ventes: Map<String, JSONObject>,
        chrono: List<JSONObject>,
        d: LocalDate,
        f: LocalDate,
    ): List<Journee> {
        val parDate = chrono.groupBy { it.optString("date") }
        val out = mutableListOf<Journee>()
        var l = d
        while (!l.isAfter(f)) {
            val key = l.toString()
            val j = Journee(l)
            ventes[key]?.let { v ->
                val mn = v.o("midi")?.optInt("n") ?: 0
                val mc = v.o("midi")?.optInt("ca") ?: 0
                val sn = v.o("soir")?.optInt("n") ?: 0
                val sc = v.o("soir")?.optInt("ca") ?: 0
                val lv = v.o("liv")
                // With no delivered figure, sales stay whole even when a channel is chosen.
                if (canal == "tout" || lv == null) {
                    j.midi.vente(mn, mc); j.soir.vente(sn, sc)
                    // pour « tout » : la part livraison seule (elle est déjà dans midi.ca/soir.ca)
                    j.livCentimes = if (canal == "tout") lv?.optInt("ca") else null
                } else {
                    // part livrée répartie entre midi et soir au prorata du CA (moitié-moitié sans CA),
                    // bornée par les ventes de chaque service
                    val caT = mc + sc; val nbT = mn + sn
                    // Without any turnover the delivered share is split half and half between the
                    // two services.
                    val rLiv = if (caT > 0) mc.toDouble() / caT else 0.5
                    // Worked split, channel filter set: midi 6000/6 orders, soir 4000/4, delivered
                    // 2000/5 gives midi 1200/3 and soir 800/2. Whatever midi cannot take goes to
                    // soir, capped by soir's own sales.
                    val lMc = minOf(Math.round(lv.optInt("ca") * rLiv).toInt(), mc)
                    val lMn = if (nbT > 0) Math.round(lv.optInt("n").toDouble() * mn / nbT).toInt() else 0
                    val lMnLiv = minOf(lMn, mn)
                    val lSc = minOf(lv.optInt("ca") - lMc, sc)
                    val lSn = minOf(lv.optInt("n") - lMnLiv, sn)
                    if (canal == "liv") { j.midi.vente(lMnLiv, lMc); j.soir.vente(lSn, lSc) }
                    else { j.midi.vente(mn - lMnLiv, mc - lMc); j.soir.vente(sn - lSn, sc - lSc) }
                }
            }
            // chaque commande est rangée sur son service (soir par défaut)
            parDate[key]?.forEach { c ->
                val cible = if ((c.s("period") ?: "soir") == "midi") j.midi else j.soir
                cible.chrono(c)
            }
            // seules les journées avec au moins une commande sont gardées
            if (j.total.commandes > 0) out.add(j)
            l = l.plusDays(1)
        }
        return out
    }

    // fermetures ponctuelles du restaurant, null tant que non lues
    var fermetures by mutableStateOf<JSONObject?>(null)

    // charge la période courante, la précédente, l'an passé et la prévision
    suspend fun charger(r: String, discret: Boolean = false) {
        // A quiet reload leaves the loading flag alone, but the flag is still cleared at the end.
        if (!discret) charge = true
        try {
            // fermetures ponctuelles : lecture best-effort
            try {
                // A failed call or a response of the wrong type leaves the previous closures in
                // place.
                fermetures = Api.obj("api/manager/restaurants/$r/fermetures") as JSONObject
            } catch (_: Exception) {
            }
            // seuils qualité service : réglages si dispo, défauts sinon (best-effort)
            try {
                val r2 = Api.obj("api/manager/restaurants/$r/reglages") as JSONObject
                r2.o("valeurs")?.let {
                    it.d("objectifMin")?.let { v -> objectif = v }
                    it.d("orangeMin")?.let { v -> orange = v }
                }
            } catch (_: Exception) {
            }

            val (fr, to) = bornes
            val (pfr, pto) = bornesAvant
            // jour de service : la journée bascule à 5 h
            val auj = LocalDateTime.now().minusHours(5).toLocalDate()
            // 364 days is exactly 52 weeks, so a day is compared with the same weekday a year
            // earlier.
            val anFr = fr.minusDays(364); val anTo = to.minusDays(364)
            val complFr = fr.minusYears(1)
            val complTo = complFr.plusMonths(1).minusDays(1)
            // une seule requête couvre l'affichage, l'an passé et l'historique de la prévision
            val dFr = listOf(anFr, pfr, complFr, auj.minusDays(42), auj.minusDays(400), fr.minusDays(371)).min()
            // Reaches today even when the period ends earlier, because the forecast history runs
            // up to yesterday.
            val dTo = maxOf(to, auj)
            val v = Api.obj("api/manager/restaurants/$r/ventes?ttc=1&du=$dFr&au=$dTo" +
                "&rdu=$fr&rau=$to") as JSONObject
            repartition = v.o("repartition")
            source = v.o("source"); sourceConnue = true
            // facteur HT accepté seulement dans [1,0 ; 1,3[
            v.optDouble("facteurHT", 0.0).let { if (it >= 1.0 && it < 1.3) TVA.facteur = it }
            // Checked over the whole fetched range, not only the displayed period.
            aLivraison = objets(v.a("jours")).any { (it.o("liv")?.optInt("ca") ?: 0) > 0 }
            // The return skips the final reset, so the loading flag has to be cleared here.
            if (source == null) {
                jours = emptyList(); avant = emptyList(); annee = emptyList()
                prevision = emptyList(); anneeMois = null; message = null; charge = false
                return
            }
            val ventesParF = objets(v.a("jours")).associateBy { it.optString("date") }
            // chrono des commandes, mois par mois, de la période précédente à la période courante ;
            // un mois en échec est ignoré
            val chrono = mutableListOf<JSONObject>()
            var m = pfr.withDayOfMonth(1)
            // Comparing "YYYY-MM" strings works because they sort in calendar order.
            while (m.toString().take(7) <= to.toString().take(7)) {
                try { chrono += mois(r, m.toString().take(7)) } catch (e: Exception) { if (e is CancellationException) throw e }
                m = m.plusMonths(1)
            }
            jours = journees(ventesParF, chrono, fr, to)
            avant = journees(ventesParF, chrono, pfr, pto)
            // Last year's days are built from sales alone, without the order timeline.
            annee = journees(ventesParF, emptyList(), anFr, anTo)
            anneeMois = if (periode == "mois") {
                journees(ventesParF, emptyList(), complFr, complTo)
                    .takeIf { it.isNotEmpty() }?.let { ms -> ServiceStat().also { agg ->
                        ms.forEach { jm -> agg.ajouter(jm.total) }
                    } }
            } else null

            // prévision des jours à venir de la période (hors trimestre) : l'an passé ajusté de la
            // tendance sur 7 et 28 jours, mêlé aux mêmes jours de semaine récents, puis corrigé d'après
            // l'écart entre prévu et réel sur les 14 derniers jours ouverts
            val prev = mutableListOf<Journee>()
            if (periode != "trimestre") {
                val vecCache = HashMap<LocalDate, DoubleArray?>()
                val tA = tend(auj, vecCache, ventesParF, 7)
                val tB = tend(auj, vecCache, ventesParF, 28)
                // Averages the 7-day and 28-day trends, using one alone when the other is missing
                // and 1.0 when both are. Example: 1.2 and 1.0 give 1.1, then it is clamped to
                // 0.6–1.6.
                val aN = ((tA?.let { it.first * 0.5 + 0.5 * (tB?.first ?: it.first) } ?: tB?.first ?: 1.0))
                    .coerceIn(0.6, 1.6)
                val pN = ((tA?.let { it.second * 0.5 + 0.5 * (tB?.second ?: it.second) } ?: tB?.second ?: 1.0))
                    .coerceIn(0.6, 1.6)
                var sN = 0.0; var sB = 0.0; var cN = 0.0; var cB = 0.0
                // k from 1 to 14, so the correction uses the last 14 days before today and skips
                // closed days.
                for (k in 1 until 15) {
                    val jr = auj.minusDays(k.toLong())
                    if (estFerme(fermetures, jr)) continue
                    val n = vec(vecCache, auj, ventesParF, jr)
                    val b = brut(aN, pN, auj, vecCache, ventesParF, jr)
                    if (n != null && b != null) { sN += n[0] + n[2]; cN += n[1] + n[3]; sB += b[0] + b[2]; cB += b[1] + b[3] }
                }
                // The correction is the actual-to-forecast ratio, kept within ±15 %. Without any
                // forecast turnover it stays at 1.0.
                val recC = if (sB > 0) (sN / sB).coerceIn(0.85, 1.15) else 1.0
                val recP = if (cB > 0) (cN / cB).coerceIn(0.85, 1.15) else 1.0
                val wd = listOf("lundis","mardis","mercredis","jeudis","vendredis","samedis","dimanches")
                // Forecast days start tomorrow at the earliest, so days already past keep their
                // real figures.
                var jf = maxOf(fr, auj.plusDays(1))
                while (!jf.isAfter(to)) {
                    if (!estFerme(fermetures, jf)) {
                        brut(aN, pN, auj, vecCache, ventesParF, jf)?.let { b ->
                            val j = Journee(jf)
                            // Order counts are rounded while turnover is truncated to whole cents.
                            j.midi.vente(Math.round(b[1] * recP).toInt(), (b[0] * recC).toInt())
                            j.soir.vente(Math.round(b[3] * recP).toInt(), (b[2] * recC).toInt())
                            val facteurs = mutableListOf<String>()
                            anDernier(vecCache, auj, ventesParF, jf)?.let { ld ->
                                facteurs.add("l'an dernier à la même période (${court(jf.minusDays(364))} : " +
                                    euros((ld[0] + ld[2]).toInt()) + ") " + pct(aN) +
                                    " de tendance (dernière semaine " + (tA?.let { pct(it.first) } ?: "—") +
                                    ", 4 semaines " + (tB?.let { pct(it.first) } ?: "—") + ")")
                            }
                            // dayOfWeek runs from 1 (Monday) to 7, which matches the list order.
                            facteurs += "les 6 derniers ${wd[jf.dayOfWeek.value - 1]}"
                            // The correction is mentioned only when it rounds to at least 1 %.
                            if (Math.round((recC - 1) * 100) != 0L) facteurs += "correction " + pct(recC) +
                                " d'après les 14 derniers jours"
                            j.estimation = "Estimé : " + facteurs.joinToString(" ; ") + "."
                            prev += j
                        }
                    }
                    jf = jf.plusDays(1)
                }
            }
            prevision = prev
            message = null
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the screen is not shown as an error.
            if (e is CancellationException) throw e
            message = e.message
        }
        charge = false
    }

    // vecteur (CA midi, commandes midi, CA soir, commandes soir) d'un jour passé avec du CA, mis en cache
    private fun vec(cache: MutableMap<LocalDate, DoubleArray?>, aujourdhui: LocalDate,
                    ventesParF: Map<String, JSONObject>, f: LocalDate): DoubleArray? =
        cache.getOrPut(f) {
            // Only past days with some turnover give a vector. getOrPut stores nothing for a null
            // result, so a missing day is recomputed on every call.
            if (f >= aujourdhui) null else journees(ventesParF, emptyList(), f, f)
            .firstOrNull()?.let { if ((it.total.caCentimes ?: 0) > 0) it else null }
            ?.let { doubleArrayOf(it.midi.caCentimes?.toDouble() ?: 0.0, it.midi.commandes.toDouble(),
                it.soir.caCentimes?.toDouble() ?: 0.0, it.soir.commandes.toDouble()) }
        }

    // ratio récent / N−364 (CA midi+soir ; commandes midi+soir) sur les k derniers jours
    private fun tend(aujourdhui: LocalDate, cache: MutableMap<LocalDate, DoubleArray?>,
                     ventesParF: Map<String, JSONObject>, k: Int): Pair<Double, Double>? {
        var sR = 0.0; var sA = 0.0; var cR = 0.0; var cA = 0.0
        for (i in 1..k) {
            val jr = aujourdhui.minusDays(i.toLong())
            val n = vec(cache, aujourdhui, ventesParF, jr)
            val a = vec(cache, aujourdhui, ventesParF, jr.minusDays(364))
            if (n != null && a != null) {
                sR += n[0] + n[2]; sA += a[0] + a[2]; cR += n[1] + n[3]; cA += a[1] + a[3]
            }
        }
        // Null unless both the turnover sum and the order sum a year back are positive. Either sum
        // being zero would make the division meaningless.
        return if (sA > 0 && cA > 0) Pair(sR / sA, cR / cA) else null
    }

    // moyenne pondérée des vecteurs, en écartant les jours sous 40 % du plus fort CA
    private fun lisse(vecs: List<Pair<DoubleArray, Double>>): DoubleArray? {
        if (vecs.isEmpty()) return null
        // The return inside let leaves lisse itself. Example: with a highest turnover of 10000,
        // only points of at least 4000 are averaged.
        val valide = vecs.maxOf { it.first[0] + it.first[2] }.let { plafond ->
            if (plafond <= 0) return null
            vecs.filter { it.first[0] + it.first[2] >= 0.4 * plafond }
        }
        val sum = valide.sumOf { it.second }
        if (sum <= 0) return null
        val c = DoubleArray(4)
        for (i in 0..3) c[i] = valide.sumOf { it.first[i] * it.second } / sum
        return c
    }

    // même jour l'an passé (J−364, poids 2) et ±1 semaine (poids 1) ; sans J−364, au moins 2 points
    private fun anDernier(cache: MutableMap<LocalDate, DoubleArray?>, aujourdhui: LocalDate,
                          ventesParF: Map<String, JSONObject>, f: LocalDate): DoubleArray? {
        val pts = listOf(-371L to 1.0, -364L to 2.0, -357L to 1.0).mapNotNull { (decalage, poids) ->
            vec(cache, aujourdhui, ventesParF, f.plusDays(decalage))?.let { Pair(it, poids) }
        }
        // With the J−364 point present, even that single point is enough. Otherwise at least the
        // two side weeks are needed.
        return when { pts.any { it.second == 2.0 } -> lisse(pts); pts.size >= 2 -> lisse(pts); else -> null }
    }

    // les 6 derniers mêmes jours de semaine passés, les plus proches pesant le plus
    private fun recents(cache: MutableMap<LocalDate, DoubleArray?>, aujourdhui: LocalDate,
                        ventesParF: Map<String, JSONObject>, f: LocalDate): DoubleArray? {
        var jp = f
        // Steps back by whole weeks until strictly before today. Example: three days ahead, the
        // first point is four days ago.
        do {
            jp = jp.minusDays(7)
        } while (!jp.isBefore(aujourdhui))
        // Weights 6 down to 1, from the nearest week to the oldest. Missing weeks are dropped.
        val pts = (0 until 6).mapNotNull { k ->
            val n = jp.minusDays(k * 7L)
            vec(cache, aujourdhui, ventesParF, n)?.let { Pair(it, (6 - k).toDouble()) }
        }
        return lisse(pts)
    }

    // brut prévu : l'an passé ajusté de la tendance, mêlé à 40 % aux jours récents ; sans l'an passé,
    // les jours récents seuls
    private fun brut(aN: Double, pN: Double, aujourdhui: LocalDate,
                     cache: MutableMap<LocalDate, DoubleArray?>,
                     ventesParF: Map<String, JSONObject>, f: LocalDate): DoubleArray? {
        val lend = recents(cache, aujourdhui, ventesParF, f)
        // Without last year's data the recent weeks are used alone, and those can be null as well.
        val acq = anDernier(cache, aujourdhui, ventesParF, f) ?: return lend
        val brut = DoubleArray(4)
        brut[0] = acq[0] * aN; brut[1] = acq[1] * pN; brut[2] = acq[2] * aN; brut[3] = acq[3] * pN
        if (lend != null)
            // 60 % adjusted last year, 40 % recent weeks.
            for (n in 0..3) brut[n] = brut[n] * 0.6 + lend[n] * 0.4
        return brut
    }

    // pertes de la période et de la précédente {nb, sansPrix, cout, avant{cout}} ; null si illisibles
    suspend fun resumePertes(r: String): JSONObject? = try {
        Api.obj("api/manager/restaurants/$r/pertes/resume?du=${bornes.first}&au=${bornes.second}" +
            "&adu=${bornesAvant.first}&aau=${bornesAvant.second}")
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        null
    }

    // répartition (heures, canaux, plateformes) de la période affichée, renvoyée avec ses ventes
    suspend fun chargerRepartition(r: String) {
        val (fr, to) = bornes
        try {
            repartition = Api.obj("api/manager/restaurants/$r/ventes?ttc=1&du=$fr&au=$to&rdu=$fr&rau=$to").o("repartition")
        } catch (e: Exception) {
            if (e is CancellationException) throw e
        }
    }

    // écart à 1 en pourcent, signé
    private fun pct(x: Double): String {
        // Example: 1.07 gives "+7 %", 0.95 gives "−5 %", and anything within half a point of 1
        // gives "0 %".
        val point = Math.round((x - 1) * 100)
        return (if (point > 0) "+" else if (point < 0) "\u2212" else "") + Math.abs(point) + " %"
    }
}
