// Remplaçant du serveur de l'appli : ménage et ménage automatique.
package com.pelriza.serveur

fun Serveur.routesMenage() {
}
