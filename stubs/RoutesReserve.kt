// Remplaçant du serveur de l'appli : réserve.
package com.pelriza.serveur

fun Serveur.routesReserve() {
}
