// Remplaçant du service d'IA extérieur qui lit la photo d'une liste papier de tâches de ménage : ce service ne
// peut pas être obtenu ici. Ce remplaçant ne lit rien et répond qu'aucune ligne n'a été lue.
package com.pelriza.serveur

object LectureListe {
    /** Lignes lues sur la photo (JPEG) : aucune. */
    fun lire(@Suppress("UNUSED_PARAMETER") jpeg: ByteArray): List<String> = emptyList()
}
