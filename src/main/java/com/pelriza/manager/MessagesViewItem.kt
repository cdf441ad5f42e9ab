/*
 * Draws one row of a lazy message list as a bubble. The bubble sits on the right for messages from
 * the current user's side and on the left otherwise, under a header with the sender and time. Text
 * messages show their text. Voice messages show a play/stop toggle whose click runs an
 * EcouterAction built from the shared enLecture, lecteur and message states. The scale factor t
 * multiplies the font sizes.
 */
package com.pelriza.manager

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state of its own: the three MutableState holders are shared with the caller and handed
 * on to EcouterAction.
 */
internal class MessagesViewItem(
    private val items: List<JSONObject>,
    private val manager: Boolean,
    private val tablette: Boolean,
    private val t: Float,
    private val url: String,
    private val enLecture: MutableState<String?>,
    private val lecteur: MutableState<MediaPlayer?>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must fall inside items, or the list lookup throws.
        val obj = items[index]
        // True when the message comes from the same side as the current user
        val mio = (obj.b("manager") == true) == manager
        // Off a tablet, own messages read "Moi". Otherwise the name comes from "from", falling
        // back to "Équipe" or "Manager" depending on manager. Tablets add " · manager" to manager
        // messages. ts is read as epoch milliseconds and shown as HH:mm in the default time zone;
        // without ts there is no time suffix.
        val nom = (if (mio && !tablette) "Moi" else obj.s("from") ?: if (manager) "Équipe" else "Manager") + (if (tablette && obj.b("manager") == true) " · manager" else "") + ((obj.d("ts"))?.let { " · " + SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(it.toLong())) } ?: "")
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = if (mio) Alignment.End else Alignment.Start) {
            Text(nom, color = KP.gris, fontSize = (12 * t).sp, fontWeight = FontWeight.SemiBold)
            // Own bubbles use Palette.bleu with white content, and the others use KP.carte with
            // KP.texte.
            Box(Modifier.clip(RoundedCornerShape(18.dp)).background(if (mio) Palette.bleu else KP.carte).padding(horizontal = 14.dp, vertical = 10.dp)) {
                if (obj.s("kind") == "voice") {
                    // optString gives "" when the message has no id.
                    val id = obj.optString("id")
                    // Toggles playback of this voice message
                    val clicVocal: () -> Unit = remember(url, obj) { EcouterAction(obj, url, enLecture, lecteur, message) }
                    // The handler above is remembered per url and obj, so a new EcouterAction is
                    // built only when either one changes.
                    Row(Modifier.clickable(onClick = clicVocal), verticalAlignment = Alignment.CenterVertically) {
                        // The Stop icon shows only while enLecture holds this message's id.
                        // Reading enLecture.value here recomposes the row when playback moves to
                        // another message.
                        Icon(if (enLecture.value == id) Icons.Filled.Stop else Icons.Filled.PlayArrow, "Écouter", Modifier.size(20.dp), tint = if (mio) Color.White else KP.texte)
                        // A dur of 12 renders " Message vocal · 12 s". Without dur, only the label
                        // is shown.
                        Text(" Message vocal" + (obj.d("dur")?.let { " · ${it.toInt()} s" } ?: ""), color = if (mio) Color.White else KP.texte)
                    }
                } else Text(obj.s("text").orEmpty(), color = if (mio) Color.White else KP.texte, fontSize = (16 * t).sp)
            }
        }
    }
}
