package com.pelriza.manager

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

class Nav {
    val pile = mutableStateListOf<Pair<String, @Composable () -> Unit>>()
    fun ouvrir(titre: String, ecran: @Composable () -> Unit) { pile.add(titre to ecran) }
    fun retour() { if (pile.isNotEmpty()) pile.removeAt(pile.lastIndex) }
}

/** La pile de l'écran en cours ; fournie par PileNav. */
val LocalNav = staticCompositionLocalOf { Nav() }

/** Contenu d'un onglet avec sa pile d'écrans : le dernier écran ouvert s'affiche sous son titre,
 *  le retour (bouton ou touche système) le referme. */
@Composable
fun PileNav(contenu: @Composable () -> Unit) {
    val nav = remember { Nav() }
    CompositionLocalProvider(LocalNav provides nav) {
        val haut = nav.pile.lastOrNull()
        if (haut == null) contenu()
        else Column(Modifier.fillMaxSize().background(KP.fond)) {
            BackHandler { nav.retour() }
            TitreEcran(haut.first, { nav.retour() })
            Box(Modifier.weight(1f)) { key(nav.pile.size) { haut.second() } }
        }
    }
}
