package com.pelriza.manager

import java.time.LocalDate

/** Une journée : midi + soir (+ total), estimation, livraison. */
class Journee(val date: LocalDate) {
    var estimation: String? = null
    var livCentimes: Int? = null
    val midi = ServiceStat()
    val soir = ServiceStat()
    /**
     * Builds a new ServiceStat on each read, so it always matches the current midi and soir.
     */
    val total: ServiceStat get() = ServiceStat().apply { ajouter(midi); ajouter(soir) }
}
