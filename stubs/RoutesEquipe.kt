// Remplaçant du serveur de l'appli : équipier, avis, messages.
package com.pelriza.serveur

fun Serveur.routesEquipe() {
}
