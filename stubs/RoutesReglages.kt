// Remplaçant du serveur de l'appli : paramètres (réglages, horaires, fermetures, notifications, repas).
package com.pelriza.serveur

fun Serveur.routesReglages() {
}
