// Remplaçant du serveur de l'appli : paramètres (équipe, caisse, Komia, modules, Telegram, signalement, compte, administration).
package com.pelriza.serveur

fun Serveur.routesParametres() {
}
