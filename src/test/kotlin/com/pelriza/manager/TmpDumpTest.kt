package com.pelriza.manager

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmpDumpTest {
    @get:Rule val serveur = ServeurLocal()
    @get:Rule val compose = createEmptyComposeRule()
    fun t(s: String) = println("TT $s wall=${System.currentTimeMillis()} up=${android.os.SystemClock.uptimeMillis()} clock=${compose.mainClock.currentTime}")
    @Test fun dump() {
        lancer(serveur.base, serveur.session("gerant@exemple.fr")).use {
            compose.attendre("Paramètres")
            t("a")
            compose.mainClock.advanceTimeBy(5000)
            t("b")
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5000))
            t("c")
            Thread.sleep(1000); compose.waitForIdle()
            t("d")
        }
    }
}
