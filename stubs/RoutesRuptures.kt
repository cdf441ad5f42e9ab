// Remplaçant du serveur de l'appli : ruptures, références, pertes.
package com.pelriza.serveur

fun Serveur.routesRuptures() {
}
