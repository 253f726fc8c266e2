package fr.fennetec.recorder

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ActivationTest {
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    @Test
    fun intro() {
        regle.onNodeWithText("Version d'essai : 3 enregistrements de 3 minutes maximum par jour.").assertExists()
        regle.onNodeWithText("Continuer en mode essai").performClick()
        regle.onNodeWithText("Essais restants : 3").assertExists()
    }
}
