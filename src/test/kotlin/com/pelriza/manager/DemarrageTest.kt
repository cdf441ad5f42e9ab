/*
 * Launches the app against an address where no server answers: it still opens on the login screen,
 * and the offline band shows whatever cache time is set in Api.horsLigneEtat.
 */
package com.pelriza.manager

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DemarrageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun sansServeurLAppliOuvreLaConnexion() {
        lancer("http://127.0.0.1:9").use {
            compose.attendre("Adresse e-mail")
            compose.onNodeWithText("Continuer").assertIsDisplayed()
        }
    }

    @Test fun laBandeHorsLigneMontreLaDateDuCache() {
        lancer("http://127.0.0.1:9").use {
            compose.attendre("Adresse e-mail")
            // Calendar months count from zero, so 11 shows as 12 in the band.
            val date = java.util.GregorianCalendar(2026, 11, 14, 9, 5).timeInMillis
            compose.runOnIdle { Api.horsLigneEtat.value = date }
            compose.attendre("Hors ligne · données du 14/12 à 09:05")
            // Cleared so the band's state ends with the test.
            compose.runOnIdle { Api.horsLigneEtat.value = null }
        }
    }
}
