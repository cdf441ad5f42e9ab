// Remplaçant du serveur de l'appli : livraisons, commandes aux fournisseurs, fournisseurs.
package com.pelriza.serveur

fun Serveur.routesLivraisons() {
}
