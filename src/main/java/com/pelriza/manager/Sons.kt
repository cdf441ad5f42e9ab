/*
 * Builds short alert sounds in memory and plays them through AudioTrack, with no sound files. Each
 * public sound method first checks its own preference through actif, then builds a list of Notes
 * and passes it to jouer. jouer mixes the notes into one PCM buffer on a new thread and plays it.
 */
package com.pelriza.manager

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

/* ==============================================================
 * Sons — synthèse audio en mémoire (zéro fichier sonore).
 * Chaque son s'active/se désactive séparément (réglages, mémorisé).
 * ============================================================== */
object Sons {

    /**
     * Pairs each preference id with a label, and actif and regler turn each id into the key
     * "snd_<id>".
     */
    val LISTE = listOf(
        "commande" to "Nouvelle commande — ding-dong à chaque nouvelle commande",
        "avis"     to "Nouvel avis — fanfare (avis positif) ou deux notes graves (avis négatif)",
        "msg"      to "Message de l'équipe ou du manager — deux bips aigus",
        "hausse"   to "Hausse d'attente à venir — carillon avant une hausse prévue",
        "retard"   to "Temps dépassé — sirène quand l'attente dépasse l'objectif",
        "panne"    to "Panne de connexion — bourdonnement grave"
    )

    /**
     * A sound whose preference was never saved counts as enabled.
     */
    fun actif(k: String) = Api.prefs.getBoolean("snd_$k", true)
    fun regler(k: String, on: Boolean) { Api.prefs.edit().putBoolean("snd_$k", on).apply() }

    /**
     * Sample rate in Hz, used both to size the mix buffer and to configure the AudioTrack.
     */
    private const val TAUX = 22050

    /**
     * The code uses f as a frequency in Hz, and t0 and dur as a start offset and a length in
     * seconds. carre switches from a sine wave to a square wave.
     */
    private data class Note(val carre: Boolean, val f: Double, val t0: Double, val dur: Double)

    /**
     * All the work runs on a new thread, so callers never block. An empty list makes maxOf throw,
     * and the catch swallows that, so nothing plays.
     */
    private fun jouer(notes: List<Note>) {
        Thread {
            try {
                // The sound lasts until the latest note ends, plus a 50 ms tail. For commande,
                // max(0.5, 0.22+0.7) is 0.92, plus 0.05 gives 0.97 s, so n is 21388 samples.
                val fin = (notes.maxOf { it.t0 + it.dur } + 0.05)
                val n = (fin * TAUX).toInt()
                val buf = DoubleArray(n)
                for (note in notes) {
                    val s0 = (note.t0 * TAUX).toInt()
                    val lg = (note.dur * TAUX).toInt()
                    for (i in 0 until lg) {
                        val idx = s0 + i
                        if (idx >= n) break
                        val t = i.toDouble() / TAUX
                        var v = sin(2 * PI * note.f * t)
                        if (note.carre) v = if (v >= 0) 0.6 else -0.6
                        // Decays exponentially to e^-3, about 5 %, at the note's end, with a 10 ms
                        // linear ramp at the start.
                        val enveloppe = kotlin.math.exp(-t * 3.0 / note.dur) *
                            minOf(1.0, t / 0.010)
                        // Overlapping notes add together, so peaks can pass 1. The coerceIn below
                        // clips them.
                        buf[idx] += v * enveloppe * 0.45
                    }
                }
                // Clamps each sample to [-1, 1], then scales it to signed 16-bit.
                val pcm = ShortArray(n) { (buf[it].coerceIn(-1.0, 1.0) * 32767).toInt().toShort() }
                // Static mode with a buffer of exactly n*2 bytes, two bytes per mono sample, so
                // the whole sound is written once before play.
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(TAUX)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(n * 2)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build()
                track.write(pcm, 0, n)
                track.play()
                // Waits for the sound's length plus 200 ms before releasing the track.
                Thread.sleep((fin * 1000).toLong() + 200)
                track.release()
            } catch (_: Exception) {}
        }.start()
    }

    fun commande() {
        if (!actif("commande")) return
        // The second note starts at 0.22 s while the first is still ringing.
        jouer(listOf(Note(false, 659.0, 0.0, 0.5), Note(false, 880.0, 0.22, 0.7)))
    }

    /**
     * mauvais gives three falling notes 0.4 s apart. Otherwise six rising notes play, 0.13 s
     * apart.
     */
    fun avis(mauvais: Boolean) {
        if (!actif("avis")) return
        if (mauvais) {
            jouer(listOf(587.0, 440.0, 330.0).mapIndexed { i, f ->
                Note(true, f, i * 0.4, 0.45) })
        } else {
            jouer(listOf(523.0, 659.0, 784.0, 1047.0, 784.0, 1047.0).mapIndexed { i, f ->
                Note(true, f, i * 0.13, 0.3) })
        }
    }

    fun message(urgent: Boolean = false) {
        // urgent plays even when the msg sound is off.
        if (!(urgent || actif("msg"))) return
        jouer(listOf(1568.0, 1976.0, 1568.0, 1976.0).mapIndexed { i, f ->
            val t0 = i * 0.16
            Note(true, f, t0, 0.18) })
    }

    fun hausse() {
        if (!actif("hausse")) return
        // Frequencies are 659 Hz times 1, 1.26 and 1.5, which gives 659, about 830 and about 988
        // Hz.
        jouer(listOf(1.0, 1.26, 1.5).mapIndexed { i, m ->
            val t0 = i * 0.20
            Note(true, 659 * m, t0, 0.5)
        })
    }

    fun retard() {
        if (!actif("retard")) return
        jouer(listOf(
            Note(true, 940.0, 0.0, 0.3),
            Note(true, 940.0, 0.4, 0.3)))
    }

    fun panne() {
        if (!actif("panne")) return
        jouer(listOf(
            Note(true, 330.0, 0.0, 0.4),
            Note(true, 330.0, 0.5, 0.4)))
    }

    // Jingle ascendant, joué sans tenir compte des réglages
    fun uber() {
        // Each 0.35 s note overlaps the next one, which starts 0.16 s later.
        jouer(listOf(784.0, 988.0, 1175.0, 1568.0).mapIndexed { i, f ->
            val t0 = i * 0.16
            Note(false, f, t0, 0.35) })
    }

    // Deux tops doux, joués sans tenir compte des réglages
    fun repas() {
        // Notes start 0.22 s apart and last 0.26 s, so each pair overlaps by 40 ms.
        jouer(listOf(660.0, 880.0, 660.0, 880.0).mapIndexed { i, f ->
            val t0 = i * 0.22
            Note(false, f, t0, 0.26) })
    }

    /**
     * Ignores preferences. The second note starts at 0.15 s, before the first ends.
     */
    fun test() { jouer(listOf(Note(true, 880.0, 0.0, 0.25), Note(true, 1320.0, 0.15, 0.25))) }
}
