/*
 * Plays short haptic feedback for touch, confirmation and error. Each call does nothing when ctx
 * is unset or the device has no vibrator.
 */
package com.pelriza.manager

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Retour haptique sobre : au toucher, à la validation, à l'erreur. Fallback SDK < 29. */
object Vibre {
    var ctx: android.content.Context? = null
    @Suppress("DEPRECATION")
    private fun vib(): Vibrator? {
        val c = ctx ?: return null
        // From API 31 the vibrator comes from VibratorManager.
        return if (Build.VERSION.SDK_INT >= 31)
            (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
        else c.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }
    private fun jouer(effet: Int, ms: Long, force: Int) {
        try {
            val v = vib() ?: return
            if (!v.hasVibrator()) return
            // Below API 29, a one-shot of ms milliseconds at amplitude force is used.
            v.vibrate(if (Build.VERSION.SDK_INT >= 29) VibrationEffect.createPredefined(effet)
            else VibrationEffect.createOneShot(ms, force))
        } catch (_: Exception) { }
    }
    fun succes() = jouer(VibrationEffect.EFFECT_CLICK, 25L, 120)
    fun erreur() = jouer(VibrationEffect.EFFECT_DOUBLE_CLICK, 60L, 200)
    fun choix() = jouer(VibrationEffect.EFFECT_TICK, 12L, 80)
}
