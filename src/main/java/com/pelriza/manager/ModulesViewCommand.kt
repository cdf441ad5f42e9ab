/*
 * Shows, inside a column, the order-screen actions built from the restaurant JSON r. When s(r,
 * "ecranCommandeUrl") returns a value, two rows appear: one opens that address through the
 * UriHandler, and the other shares it from a coroutine launched in portee. When it returns null, a
 * grey hint asks the user to link the till first.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// L'écran de commande web + son lien de partage.
class ModulesViewCommand(
    private val r: JSONObject,
    private val uri: UriHandler,
    private val portee: CoroutineScope,
) {
    @Composable
    fun ColumnScope.Content() {
        s(r, "ecranCommandeUrl")?.let { s ->
            LigneKP(
                "Ouvrir l'écran de commande",
                null,
                Icons.Filled.GridView,
                Palette.violet,
                false,
                onClick = { uri.openUri(s) }
            )
            SeparateurKP()
            // LocalContext can only be read during composition, not inside the click lambda, so
            // the context is captured here and later handed to partager.
            val context = LocalContext.current
            LigneKP(
                "Envoyer le lien à la tablette de la cuisine",
                null,
                Icons.Filled.Share,
                Palette.bleu,
                false,
                onClick = { portee.launch { partager(context, s, emptyList()) } }
            )
        } ?: Text(
            "Relie d'abord ta caisse (Paramètres, Caisse) : l'écran de commande s'ouvrira ensuite d'ici.",
            Modifier.padding(16.dp), color = KP.gris, fontSize = 13.sp
        )
    }
}
