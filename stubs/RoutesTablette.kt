// Remplaçant du serveur de l'appli : écran du restaurant (t/{jeton}/…), attente, commandes de la caisse.
package com.pelriza.serveur

fun Serveur.routesTablette() {
}
