/*
 * Wraps the listen action for one message as a callback with no parameters, holding the URL, the
 * message object and the shared playback and error states.
 */
package com.pelriza.manager

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class EcouterAction(
    private val m: JSONObject,
    private val url: String,
    private val enLecture: MutableState<String?>,
    private val lecteur: MutableState<MediaPlayer?>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        messagesViewEcouter(url, enLecture, lecteur, message, m)
    }
}
