// Remplaçant du serveur de l'appli : accueil du gérant et restaurants.
package com.pelriza.serveur

fun Serveur.routesManager() {
}
