package com.pelriza.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NoteAdd
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import org.json.JSONObject

// Photos du bon (miniatures cliquables) + ajout d'une page du bon.
object LivraisonDetailSection {
    /**
     * Only writes to grand (the full-size photo to show) and choixPage (set true to pick a page).
     * The "add page" row is hidden once fini is true.
     */
    @Composable
    fun ColumnScope.Content(lv: JSONObject, fini: Boolean, restoId: String, id: String, grand: MutableState<String?>, choixPage: MutableState<Boolean>) {
        val pages = lv.jsonArray("pages").objets()
        // With no extra pages the row is skipped entirely, so the main photo gets no tile on its
        // own.
        if (pages.isNotEmpty()) {
            Row(
                Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Page 1 is fixed as "lue", so it never shows a spinner or error mark. Extra pages
                // are numbered ordre + 1, e.g. ordre 2 shows as "Page 3".
                val tuiles = buildList {
                    // La page 1 = la photo du bon principal (photo_bl)
                    add(Triple(1, lv.stringOrNull("photo_bl"), "lue"))
                    // A missing statut becomes "", which matches neither "lecture" nor "erreur".
                    pages.forEach { add(Triple(it.optInt("ordre") + 1, it.stringOrNull("photo"), it.stringOrNull("statut").orEmpty())) }
                }
                tuiles.forEach { (num, photo, statut) ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                        // Tapping a tile without a photo does nothing. The tile shows photoMini,
                        // while the tap opens photoLivraison.
                        Box(
                            Modifier.size(54.dp, 72.dp).clip(RoundedCornerShape(8.dp)).background(KP.actifFond)
                                .clickable { photo?.let { grand.value = photoLivraison(restoId, id, it) } },
                            contentAlignment = Alignment.Center,
                        ) {
                            if (photo != null) AsyncImage(model = photoMini(restoId, id, photo), contentDescription = null,
                                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                            // Drawn after the image so the spinner sits on top of it.
                            if (statut == "lecture") CircularProgressIndicator(Modifier.size(20.dp))
                        }
                        Text("Page $num" + if (statut == "erreur") " !" else "", fontSize = 11.sp,
                            color = if (statut == "erreur") Palette.orange else KP.gris)
                    }
                }
            }
        }
        // Pages supplémentaires en cours de lecture : leurs lignes apparaîtront seules
        if ((lv.intOrNull("pagesEnLecture") ?: 0) > 0) {
            Text("L'IA lit la page suivante… ses lignes vont s'ajouter.", fontSize = 13.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        }
        // Tant que le bon n'est pas fini : choix d'une page à ajouter
        if (!fini) LigneKP(
            "Ajouter une page du bon",
            if (pages.isEmpty()) "Le bon fait plusieurs pages ? Ses lignes s'ajoutent à la liste." else null,
            Icons.Filled.NoteAdd, Palette.bleu, false, onClick = { choixPage.value = true },
        )

    }
}
