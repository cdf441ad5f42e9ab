// Remplaçant du serveur de l'appli : statistiques, ventes, masse salariale.
package com.pelriza.serveur

fun Serveur.routesStats() {
}
