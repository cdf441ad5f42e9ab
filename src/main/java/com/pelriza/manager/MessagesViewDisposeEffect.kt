/*
 * Provides the cleanup a Compose DisposableEffect runs on leaving composition: it passes the
 * recorder holder to annulerVocal first, then the player and enLecture holders to arreterLecture.
 */
package com.pelriza.manager

import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class MessagesViewDisposeEffect(
    private val enregistreur: MutableState<MediaRecorder?>,
    private val lecteur: MutableState<MediaPlayer?>,
    private val enLecture: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        annulerVocal(enregistreur)
        arreterLecture(lecteur, enLecture)
    }
}
