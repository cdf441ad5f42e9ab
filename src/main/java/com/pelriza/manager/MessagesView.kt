/*
 * Shows the team's message thread for the service day and lets staff send text and voice notes.
 * MessagesView keeps all its state in remembered MutableStates and passes them to top-level
 * helpers. messagesViewCharger refills the thread every five seconds, and messagesViewEcouter
 * downloads a clip through MessageVocal and plays it. The record buttons write one file named
 * enregistrement, which envoyerVocal encodes and sends before reloading the thread. The recorder
 * and the player each live in a single shared state, and every stop path releases the object and
 * nulls its state, which is what switches the icons back.
 */
package com.pelriza.manager

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/** Clips des messages vocaux sur l'appareil ; « enregistrement » est celui en cours. */
object MessageVocal {
    /**
     * Every clip, including the one being recorded, goes in a vocaux folder inside the cache
     * folder's parent and is named after the message id with an .m4a extension; mkdirs runs on
     * each call so the folder exists before any read or write.
     */
    fun fichier(id: String): File = File(Api.dossierCache.parentFile, "vocaux").apply { mkdirs() }.let { File(it, "$id.m4a") }

    /** Le clip du message `id`, tiré de l'écran du restaurant s'il n'est pas encore sur l'appareil. */
    suspend fun telecharger(url: String, id: String): File = withContext(Dispatchers.IO) {
        val f = fichier(id)
        // Only the file's existence is checked, so a clip already on the device is returned
        // without a request; otherwise the whole response body is written to the file.
        if (!f.exists()) Api.client.newCall(Request.Builder().url("$url/vocal/$id").build()).execute().use { r ->
            if (!r.isSuccessful) throw ApiErreur("Erreur ${r.code}")
            f.writeBytes(r.body?.bytes() ?: ByteArray(0))
        }
        f
    }
}

/** Arrête l'enregistrement en cours sans l'envoyer. */
fun annulerVocal(enregistreur: MutableState<MediaRecorder?>) {
    // MediaRecorder.stop throws when no audio was captured yet, so that error is swallowed and
    // release still runs.
    enregistreur.value?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
    enregistreur.value = null
    // The partial clip is deleted so nothing of the cancelled recording stays on the device.
    MessageVocal.fichier("enregistrement").delete()
}

/** Arrête la lecture en cours. */
fun arreterLecture(lecteur: MutableState<MediaPlayer?>, enLecture: MutableState<String?>) {
    // Stopping a player in the wrong state can throw, so the error is ignored and release always
    // follows; nulling enLecture afterwards turns the row's icon back to play.
    lecteur.value?.let { try { it.stop() } catch (_: Exception) {}; it.release() }
    lecteur.value = null
    enLecture.value = null
}

/** Fil des messages du jour de service, prénoms de l'équipe et prénom de qui écrit d'ici. */
internal suspend fun messagesViewCharger(
    url: String, jourService: () -> String, liste: MutableState<List<JSONObject>>,
    equipe: MutableState<List<String>>, message: MutableState<String?>, prenomTablette: MutableState<String>,
) {
    try {
        // The day is read through jourService on each call, so once the service day changes, the
        // next poll asks for the new day.
        val d = JSONObject(Api.tabletteLire(url, "messages.json?jour=" + jourService()))
        // Messages flagged deleted are dropped here, so they disappear from the thread on the next
        // poll.
        liste.value = d.a("messages").objets().filterNot { it.b("deleted") == true }
        equipe.value = d.a("equipe").textes()
        // The name is fetched only while it is empty, so later polls don't overwrite a name picked
        // from the team row on the tablet.
        if (prenomTablette.value.isEmpty()) prenomTablette.value = Api.monPrenom()
        // A successful load clears any earlier error, which removes the error item at the top of
        // the list.
        message.value = null
    } catch (e: Exception) {
        // Failures don't propagate, so the polling loop in MessagesView keeps running and the
        // error text shows as the first list item.
        message.value = e.message
    }
}

/** Écoute le message vocal m, ou l'arrête s'il est en lecture ; le clip vient du serveur. */
internal fun messagesViewEcouter(
    url: String, enLecture: MutableState<String?>, lecteur: MutableState<MediaPlayer?>,
    message: MutableState<String?>, m: JSONObject,
) {
    val id = m.optString("id")
    // Tapping the message that is playing stops it; tapping another stops the current one first.
    if (enLecture.value == id) arreterLecture(lecteur, enLecture)
    else {
        arreterLecture(lecteur, enLecture)
        // Set before the clip is fetched and prepared so the Stop icon shows at once; the catch
        // block resets it.
        enLecture.value = id
        MainScope().launch {
            try {
                val f = MessageVocal.telecharger(url, id)
                // If the user tapped this message or another one during the download, enLecture no
                // longer matches and the clip is dropped without playing.
                if (enLecture.value != id) return@launch
                lecteur.value = MediaPlayer().apply {
                    setDataSource(f.absolutePath)
                    // Clears the shared state when the clip ends, so the icon goes back to play.
                    setOnCompletionListener { arreterLecture(lecteur, enLecture) }
                    // prepare runs synchronously on the main scope; the source is a local file
                    // that has already been downloaded.
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                // Any failure in the fetch, setDataSource, prepare or start clears both states and
                // shows a notice.
                enLecture.value = null; lecteur.value = null; message.value = "Lecture impossible"
            }
        }
    }
}

/** Envoie le vocal enregistré (base64, durée en secondes), puis relit le fil. */
private suspend fun envoyerVocal(
    url: String, dur: Double, de: String, manager: Boolean, liste: MutableState<List<JSONObject>>,
    equipe: MutableState<List<String>>, message: MutableState<String?>, prenomTablette: MutableState<String>,
) {
    try {
        val f = MessageVocal.fichier("enregistrement")
        // The file is read and encoded off the main thread; NO_WRAP keeps the base64 free of line
        // breaks.
        val audio = withContext(Dispatchers.IO) { Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) }
        // The text is empty and kind is voice; dur is the elapsed time in seconds measured by the
        // caller, so 4500 ms between start and send gives 4.5.
        Api.tabletteEnvoyer(url, "send", mapOf("text" to "", "from" to de, "manager" to manager,
            "kind" to "voice", "dur" to dur, "audio" to audio))
        // The file is deleted only after the send returns; if the send throws, the catch runs
        // instead and the recording stays on disk.
        f.delete()
        // Reloading at once shows the new note without waiting for the next five-second poll.
        messagesViewCharger(url, ::jourService, liste, equipe, message, prenomTablette)
    } catch (e: Exception) {
        message.value = e.message
    }
}

/** Messages de l'équipe du jour : texte et vocal. `manager` : écrit du côté manager. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MessagesView(url: String, manager: Boolean) {
    val contexte = LocalContext.current
    val liste = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val equipe = remember { mutableStateOf<List<String>>(emptyList()) }
    val message = remember { mutableStateOf<String?>(null) }
    val prenomTablette = remember { mutableStateOf("") }
    val enLecture = remember { mutableStateOf<String?>(null) }
    val lecteur = remember { mutableStateOf<MediaPlayer?>(null) }
    val enregistreur = remember { mutableStateOf<MediaRecorder?>(null) }
    // Wall-clock time when the current recording started, used to compute its length when it is
    // sent.
    var debutVocal by remember { mutableLongStateOf(0L) }
    var texte by remember { mutableStateOf("") }
    val portee = rememberCoroutineScope()
    val tablette = Apparence.tablette
    // Font scale factor: 1.3 on a tablet, so 15 sp text becomes 19.5 sp.
    val t = if (tablette) 1.3f else 1f
    val etat = rememberLazyListState()

    DisposableEffect(Unit) { MessagesViewDisposeEffect(enregistreur, lecteur, enLecture) }
    // Keyed on url, so the loop restarts when url changes and is cancelled when the view leaves
    // composition; it loads once at once, then every 5000 ms.
    LaunchedEffect(url) {
        while (true) {
            messagesViewCharger(url, ::jourService, liste, equipe, message, prenomTablette)
            delay(5000)
        }
    }
    // Keyed on the message count, so it scrolls only when messages are added or removed, not on
    // each poll that returns the same count.
    LaunchedEffect(liste.value.size) { if (liste.value.isNotEmpty()) etat.scrollToItem(liste.value.size) }

    fun enregistrer() { try {
        val f = MessageVocal.fichier("enregistrement")
        // API 31 added the Context constructor; older versions use the deprecated constructor with
        // no arguments.
        enregistreur.value = (if (Build.VERSION.SDK_INT >= 31) MediaRecorder(contexte) else @Suppress("DEPRECATION") MediaRecorder()).apply {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start; AAC in an MPEG-4 container matches the .m4a name.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(f.absolutePath)
            prepare()
            start()
        }
        // enregistreur is assigned only after start succeeds; if any step throws, it stays null,
        // the row stays in text mode and a notice shows instead.
        debutVocal = System.currentTimeMillis()
    } catch (e: Exception) {
        message.value = "Micro indisponible"
    } }
    // When the user grants the microphone in the system dialog, recording starts at once without a
    // second tap.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) enregistrer() else message.value = "Micro refusé"
    }

    Column(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(), etat, PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // When an error notice is present, it is always the first item.
            message.value?.let { item { MessageErreurItem(it) } }
            if (liste.value.isEmpty()) item { Text("Aucun message aujourd'hui.", color = KP.gris, fontSize = (15 * t).sp) }
            val fil = liste.value
            // Items are keyed by message id, so rows keep their identity when a poll replaces the
            // list.
            items(fil.size, key = { fil[it].optString("id") }) {
                MessagesViewItem(fil, manager, tablette, t, url, enLecture, lecteur, message)(this, it)
            }
        }
        // Sur la tablette, qui écrit se choisit parmi l'équipe.
        if (tablette && equipe.value.isNotEmpty()) FlowRow(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tapping a name sets who writes from this device, and the selected name turns blue.
            for (p in equipe.value) Text(
                p, color = if (p == prenomTablette.value) Palette.bleu else KP.gris, fontSize = (15 * t).sp,
                modifier = Modifier.clickable { prenomTablette.value = p }.padding(6.dp)
            )
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // While a recording exists, the row replaces the text field with cancel and send
            // controls.
            if (enregistreur.value != null) {
                Text("Enregistrement…", Modifier.weight(1f).padding(8.dp), color = Palette.rouge, fontSize = (16 * t).sp)
                IconButton(onClick = { annulerVocal(enregistreur) }) { Icon(Icons.Filled.Close, "Annuler le vocal") }
                // The recorder is stopped, released and cleared before the duration is measured,
                // so the length ends at the tap; the sender name is read at that moment, so
                // picking another name during the upload doesn't change it.
                IconButton(onClick = {
                    val rec = enregistreur.value
                    try { rec?.stop() } catch (_: Exception) {}
                    rec?.release()
                    enregistreur.value = null
                    val dur = (System.currentTimeMillis() - debutVocal) / 1000.0
                    portee.launch { envoyerVocal(url, dur, prenomTablette.value, manager, liste, equipe, message, prenomTablette) }
                }) { Icon(Icons.AutoMirrored.Filled.Send, "Envoyer le vocal", tint = Palette.bleu) }
            } else {
                ChampKP(texte, { texte = it }, "Message", Modifier.weight(1f))
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(contexte, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) enregistrer()
                    else permission.launch(Manifest.permission.RECORD_AUDIO)
                }) { Icon(Icons.Filled.Mic, "Enregistrer un vocal") }
                // The field is cleared before the send starts, and whitespace-only input keeps
                // this button disabled.
                IconButton(onClick = {
                    val tx = texte.trim()
                    texte = ""
                    portee.launch { envoyerMessage(url, tx, prenomTablette.value, manager, ::jourService, liste, equipe, message, prenomTablette) }
                }, enabled = texte.isNotBlank()) { Icon(Icons.AutoMirrored.Filled.Send, "Envoyer", tint = Palette.bleu) }
            }
        }
    }
}
