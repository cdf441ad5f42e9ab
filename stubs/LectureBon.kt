// Remplaçant simple (stand-in) du service d'IA extérieur qui lit les lignes d'un bon de livraison photographié.
// Ce service ne peut pas être obtenu ici : ce remplaçant ne lit AUCUNE ligne de la photo. Les lignes d'un bon
// viennent alors de ce que l'équipe saisit ou corrige dans l'appli (« Ajouter un produit », suggestions tirées
// de la commande du fournisseur).
package com.pelriza.serveur

import org.json.JSONObject

/** Les lignes lues sur la photo [jpeg] d'une page du bon : aucune, ce remplaçant ne lit rien. */
fun lireBon(@Suppress("UNUSED_PARAMETER") jpeg: ByteArray): List<JSONObject> = emptyList()
