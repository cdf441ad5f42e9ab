/*
 * Shared Compose look for the app: a theme wrapper that picks a light or dark colour set, and
 * small building blocks such as cards, rows, titles, badges, buttons and fields, plus two French
 * number formatters. ThemeKP must wrap the UI first, because it publishes the chosen Couleurs
 * through LocalCouleurs. The other composables read that set back through KP, so their colours
 * follow the active theme. The row, separator and icon sizes are tuned to line up with each other.
 */
package com.pelriza.manager

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import java.util.Locale

val CouleursClair = Couleurs(
    Color(0xFFF2F2F7),
    Color.White,
    Color(0xFFDBDEE8),
    Color(0xFF63676F),
    Color(0xFFD1D4DB),
    Color(0xFF111214),
    false
)

/**
 * The final true marks this as the dark set, against false in CouleursClair.
 */
val CouleursSombre = Couleurs(
    Color(0xFF15171A),
    Color(0xFF1D2024),
    Color(0xFF272B30),
    Color(0xFF8A8F99),
    Color(0xFF2B2E33),
    Color(0xFFF4F5F7),
    true
)

/**
 * Static local: a new value recomposes the whole provided subtree rather than only the readers.
 * Any read outside ThemeKP falls back to the dark set.
 */
val LocalCouleurs = staticCompositionLocalOf { CouleursSombre }

val KP: Couleurs @Composable get() = LocalCouleurs.current

/** Système / Clair / Sombre, ou toujours sombre sur l'écran tablette. */
@Composable
fun ThemeKP(forceSombre: Boolean = false, contenu: @Composable () -> Unit) {
    // Dark wins when forced or on the tablet screen. Otherwise Apparence.choix decides, and any
    // value other than "clair" or "sombre" follows the system setting.
    val sombre = if (forceSombre || Apparence.tablette) {
        true
    } else {
        when (Apparence.choix) {
            "clair" -> false
            "sombre" -> true
            else -> isSystemInDarkTheme()
        }
    }
    val c = if (sombre) CouleursSombre else CouleursClair
    // Both schemes take the same palette slots, so Material components match the KP blocks in
    // either mode.
    val scheme = if (sombre) {
        darkColorScheme(
            primary = Palette.bleu, background = c.fond, surface = c.carte,
            onBackground = c.texte, onSurface = c.texte, surfaceVariant = c.actifFond
        )
    } else {
        lightColorScheme(
            primary = Palette.bleu, background = c.fond, surface = c.carte,
            onBackground = c.texte, onSurface = c.texte, surfaceVariant = c.actifFond
        )
    }
    // Applique l'apparence clair/sombre aux barres système.
    val vue = LocalView.current
    // Skipped in the layout preview, which has no real window to change.
    if (!vue.isInEditMode) {
        // Runs after every successful composition, so the bar icons follow each theme switch. A
        // light appearance (dark icons) is requested only when the theme is not dark.
        SideEffect {
            // If the view's context is not an Activity, the cast yields null and the bars are left
            // unchanged.
            val fenetre = (vue.context as? Activity)?.window ?: return@SideEffect
            val controleur = WindowCompat.getInsetsController(fenetre, vue)
            controleur.isAppearanceLightStatusBars = !sombre
            controleur.isAppearanceLightNavigationBars = !sombre
        }
    }

    // The local must be provided outside MaterialTheme so that everything inside, including
    // ThemeKPSurface's content, reads this set through KP.
    CompositionLocalProvider(LocalCouleurs provides c) {
        MaterialTheme(colorScheme = scheme) {
            // Paints fond behind the content so no window background shows through; the surface
            // gives texts and icons the palette's text colour.
            ThemeKPSurface(c) { Box(Modifier.fillMaxSize().background(c.fond)) { contenu() } }
        }
    }
}

/** Pastille carrée à icône colorée. */
@Composable
fun IconeKP(icone: ImageVector, couleur: Color, taille: Int = 38) {
    // Clip before background so the tinted fill takes the 11dp rounded corners. The fill is the
    // icon colour at 16% opacity.
    Box(
        modifier = Modifier
            .size(taille.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(couleur.copy(alpha = 0.16f)),
        contentAlignment = Alignment.Center
    ) {
        // The glyph is half the tile: the default 38 gives a 19dp icon.
        Icon(icone, contentDescription = null, tint = couleur, modifier = Modifier.size((taille * 0.5f).dp))
    }
}

/** Carte arrondie regroupant des lignes. */
@Composable
fun BlocKP(titre: String? = null, contenu: @Composable ColumnScope.() -> Unit) {
    // The 10dp spacing separates only the title from the card. Rows inside the card touch, and
    // SeparateurKP draws the lines between them.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (titre != null) {
            Text(
                titre,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(horizontal = 4.dp)
            )
        }
        // Clip before background so the card colour is cut to 22dp corners.
        Column(
            content = contenu,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(22.dp))
                .background(KP.carte)
        )
    }
}

/** Ligne : icône colorée, titre, sous-titre, accessoire optionnel. */
@Composable
fun LigneKP(
    titre: String,
    sousTitre: String? = null,
    icone: ImageVector,
    couleur: Color,
    fleche: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null
) {
    // clickable comes before padding, so the whole row including its padding reacts to a tap. Rows
    // without onClick get no ripple.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        IconeKP(icone, couleur)
        // weight(1f) lets the text take the leftover width, pushing the accessory to the right
        // edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(titre, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            if (sousTitre != null) {
                Text(
                    sousTitre,
                    fontSize = 13.sp,
                    color = KP.gris,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        when {
            // A supplied trailing composable replaces the arrow even when fleche is true.
            trailing != null -> trailing()
            fleche -> Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = KP.gris)
        }
    }
}

/** Trait fin entre les lignes d'un bloc. */
@Composable
fun SeparateurKP(marge: Int = 68) {
    // The default start margin of 68 is LigneKP's 16dp padding plus the 38dp icon plus the 14dp
    // spacing, so the line starts under the row titles.
    Box(
        Modifier
            .padding(start = marge.dp)
            .fillMaxWidth()
            .height(1.dp)
            .background(KP.trait)
    )
}

/** Titre d’écran : titre, boutons à droite et retour. */
@Composable
fun TitreEcran(titre: String, onRetour: (() -> Unit)?, actions: @Composable RowScope.() -> Unit = {}) {
    // padding comes before heightIn, so the 52dp minimum applies inside the 4dp vertical padding,
    // giving at least 60dp overall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(KP.fond)
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .heightIn(min = 52.dp)
    ) {
        if (onRetour != null) {
            IconButton(onClick = onRetour, Modifier.size(48.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
        } else {
            // Without a back button, a 10dp gap keeps the title off the edge.
            Spacer(Modifier.width(10.dp))
        }
        // The weighted title fills the middle and pushes actions to the right. Long titles are cut
        // to one line with an ellipsis.
        Text(
            titre,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        actions()
    }
}

/** Pastille rouge de badge (compteur). */
@Composable
fun Pastille(n: String) {
    // Only the exact strings "" and "0" hide the badge, so "00" would still show.
    if (n.isEmpty() || n == "0") return
    // The 16dp minimum makes a one-character badge a circle. Longer counts grow wider through the
    // 5dp padding, and CircleShape then rounds them into a pill.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .defaultMinSize(16.dp, 16.dp)
            .clip(CircleShape)
            .background(Palette.rouge)
            .padding(horizontal = 5.dp)
    ) {
        Text(n, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** Petite puce colorée. */
@Composable
fun Puce(texte: String, couleur: Color) {
    // Clip, background and then padding, so the 15% tint fills a pill around the padded text.
    Text(
        texte,
        color = couleur,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .clip(CircleShape)
            .background(couleur.copy(alpha = 0.15f))
            .padding(horizontal = 8.dp, vertical = 3.dp)
    )
}

/** Bouton d’action principal. */
@Composable
fun BoutonKP(
    texte: String,
    couleur: Color = Palette.bleu,
    enabled: Boolean = true,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit
) {
    // The caller's modifier replaces the fillMaxWidth default, but the 50dp minimum height is
    // added in every case.
    Button(
        onClick = onClick,
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(containerColor = couleur, contentColor = Color.White),
        modifier = modifier.heightIn(min = 50.dp)
    ) { Text(texte, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * Fills the available space and centres an indeterminate spinner.
 */
@Composable
fun Chargement() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }

@Composable
fun MessageErreur(message: String?) {
    // A null message draws nothing and takes no space.
    if (message != null) Text(message, color = Palette.rouge, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 4.dp))
}

/** Interrupteur dans une ligne (piste verte). */
@Composable
fun InterrupteurKP(checked: Boolean, onChange: (Boolean) -> Unit) =
    Switch(
        checked = checked, onCheckedChange = onChange,
        colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Palette.vert)
    )

/** Champ de saisie KP : texte clair avec bouton “afficher” pour le mot de passe. */
@Composable
fun ChampKP(
    valeur: String, surChange: (String) -> Unit, indice: String,
    modifier: Modifier = Modifier.fillMaxWidth(), lignes: Int = 1,
    options: KeyboardOptions = KeyboardOptions.Default,
    motDePasse: Boolean = false, actions: KeyboardActions = KeyboardActions.Default
) {
    // Whether the password is shown lives in this composition, so it resets to hidden when the
    // field leaves composition.
    val montrer = remember { mutableStateOf(false) }
    // lignes == 1 gives a single-line field, where maxLines is ignored. Otherwise the field can
    // grow to three times lignes: 2 allows 6 lines, and 0 or less is treated as 1, giving 3.
    OutlinedTextField(
        value = valeur, onValueChange = surChange, modifier = modifier,
        placeholder = { Text(indice, color = KP.gris) }, singleLine = lignes == 1, minLines = 1,
        maxLines = lignes.coerceAtLeast(1) * 3,
        keyboardOptions = options, keyboardActions = actions,
        visualTransformation = if (motDePasse && !montrer.value) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (motDePasse) ({
            // The toggle exists only when motDePasse is true, and each tap flips between masked
            // and plain text.
            IconButton(onClick = { montrer.value = !montrer.value }) {
                Icon(
                    if (montrer.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = null
                )
            }
        }) else null,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = KP.carte, unfocusedContainerColor = KP.carte,
            unfocusedBorderColor = KP.trait
        )
    )
}

/** Formatage monétaire en centimes : « 12 345 € ». */
fun euros(centimes: Int): String {
    // Rounds to whole euros, halves upward: 12345 cents gives 123.45 and then 123, while 150 gives
    // 2. The result is a Long.
    val n = Math.round(centimes / 100.0)
    // The French locale groups thousands with a no-break space (U+00A0 or narrow U+202F depending
    // on the runtime). Both are turned into plain spaces, so 1234567 cents gives "12 346 €".
    return "%,d €".format(Locale.FRANCE, n).replace('\u202f', ' ').replace('\u00a0', ' ')
}

/**
 * Uses a decimal comma with dec decimals: 3.14159 gives "3,1", or "3,14" with dec = 2.
 */
fun virgule(x: Double, dec: Int = 1): String = "%.${dec}f".format(Locale.FRANCE, x)
