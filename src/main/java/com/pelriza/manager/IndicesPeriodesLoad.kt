/*
 * Builds the week and month indicator blocks for one restaurant. For each period it loads a stats
 * model, fetches current and previous payroll planning, and stores a BlocIndice under key 0 or 1.
 * The shared state is updated after each period, so the week block shows before the month block
 * arrives.
 */
package com.pelriza.manager

import androidx.compose.runtime.MutableState

internal suspend fun loadIndicesPeriodes(
    rid: String,
    blocs: MutableState<Map<Int, com.pelriza.manager.BlocIndice>>
) {
    // Subtracting five hours makes times before 05:00 count as the previous day.
    val aujourdhui = java.time.LocalDateTime.now().minusHours(5).toLocalDate()
    val repere = aujourdhui
    val acc = LinkedHashMap<Int, com.pelriza.manager.BlocIndice>()
    listOf(Pair(0, "semaine"), Pair(1, "mois")).forEach { (i, p) ->
        val bsc0 = com.pelriza.manager.StatsModele()
        bsc0.periode = p
        bsc0.repere = repere
        try { bsc0.charger(rid, true) } catch (_: Exception) {}

        // Masse salariale budgétée & réalisée — semaine/mois courants et précédents
        // (via l'endpoint planning ; décalage 0 = cette semaine/ce mois).
        val dec = if (p == "semaine") -1 else -(repere.dayOfMonth / 7 + 2)
        // The year-month comes from the first seven ISO date characters and is sent only for
        // months.
        val mCur = if (p == "mois") "&mois=" + repere.toString().substring(0, 7) else ""
        val mPrev = if (p == "mois") "&mois=" + repere.minusMonths(1).toString().substring(0, 7) else ""
        // Any failure here leaves null, so the figures built from it become null.
        val cNow = try {
            Api.obj("api/manager/restaurants/$rid/masse-salariale/planning?decale=0$mCur")
                .o("planning")
        } catch (_: Exception) { null }
        // The offset for the previous period is -1 for weeks; for months it is -(day/7+2), so day
        // 20 gives -4.
        val cPrev = try {
            Api.obj("api/manager/restaurants/$rid/masse-salariale/planning?decale=$dec$mPrev")
                .o("planning")
        } catch (_: Exception) { null }

        fun hDe(c: org.json.JSONObject?): org.json.JSONObject? {
            val per = c?.o(if (p == "semaine") "semaine" else "mois")
            return per?.o("total")
        }

        // Returns null when the key is missing or holds JSON null.
        fun numd(t: org.json.JSONObject?, k: String): Double? =
            if (t == null || t.isNull(k) || !t.has(k)) null else t.optDouble(k)
        val hNow = hDe(cNow)
        val hPrev = hDe(cPrev)
        val budget = numd(hNow, "msPrevue")          // budget de la période courante
        val reelCur = numd(hNow, "msReel")
        // Uses the planned figure when no actual figure exists.
        val reelPrev = numd(hPrev, "msReel") ?: numd(hPrev, "msPrevue")

        val libelle = if (p == "semaine") "Semaine du ${bsc0.titre}" else bsc0.titre
        acc[i] = BlocIndice(
            libelle,
            somme(bsc0.jours.filter { !it.date.isAfter(repere) }).attente,
            somme(bsc0.avant).attente,
            budget, reelCur, reelPrev,
            if (p == "semaine") "la semaine dernière" else "le mois dernier"
        )
        blocs.value = acc.toMap()   // publie au fil de l'eau
    }

}
