/*
 * Shows the manager e-mail input for a new establishment and writes each keystroke straight into
 * the caller's MutableState, so the caller reads the current value when it submits. The field asks
 * for an e-mail keyboard, and a small grey note under it explains what follows account creation.
 */
package com.pelriza.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Champ e-mail du gerant (seul ce lien cree un compte). | Manager e-mail field (only this link creates an account).
@Composable
fun ChampEmailNouveauRestaurant(email: MutableState<String>) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Nothing is checked here: whatever is typed, empty text included, is stored as it is.
        ChampKP(email.value, { email.value = it }, "E-mail du gérant", options = KeyboardOptions(keyboardType = KeyboardType.Email))
        Text("Seul ce lien crée un compte gérant. Le gérant active ensuite ses modules et relie sa caisse : tout est automatique (avis, statistiques, tablette).",
            color = KP.gris, fontSize = 12.sp)
    }
}
