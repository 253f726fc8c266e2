/*
 * Drives MainActivity through its trial intro and activation screen with Compose test actions,
 * checking visible texts, the clipboard, outgoing intents and ActivationManager's stored state.
 * Every UI test opens the activation screen through ouvrirActivation, which needs a screen that
 * shows "Activer l'application". The initial key is "AGA-REC-" followed by the installation id
 * kept in the "activation_prefs" preferences, so it must survive recreation. The last test calls
 * ActivationManager directly to check how a blank stored id is replaced.
 */
package fr.fennetec.recorder

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen: the activation screen does not scroll, and its last buttons lie below
// Robolectric's default 470 dp.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ActivationTest {
    /**
     * Launches a fresh MainActivity for each test; every helper below reads the activity from this
     * rule.
     */
    @get:Rule
    val regle = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, not a stored value, because scenario.recreate() replaces the activity and later
     * reads must reach the new one.
     */
    private val activite get() = regle.activity
    /**
     * Recomputed on every read, so after recreate it asks ActivationManager again; the equality
     * check after recreation relies on this to show the key is stable.
     */
    private val cleInitiale get() = ActivationManager.getCleInitiale(activite)

    /**
     * Asserting "Clé initiale" confirms the screen has switched before the caller goes on.
     */
    private fun ouvrirActivation() {
        regle.onNodeWithText("Activer l'application").performClick()
        regle.onNodeWithText("Clé initiale").assertExists()
    }

    /**
     * Entering the activation screen and coming back must leave the trial count at 3, so opening
     * it uses no trial.
     */
    @Test
    fun introPuisModeEssaiRouvrantActivation() {
        regle.onNodeWithText("Version d'essai : 3 enregistrements de 3 minutes maximum par jour.").assertExists()
        regle.onNodeWithText("Continuer en mode essai").performClick()
        regle.onNodeWithText("Essais restants : 3").assertExists()
        ouvrirActivation()
        regle.onNodeWithText("← Retour au mode essai").performClick()
        regle.onNodeWithText("Essais restants : 3").assertExists()
    }

    @Test
    fun cleInitialeAfficheeCopieeEtStable() {
        ouvrirActivation()
        // The key is passed as the failure message so a mismatch prints it; the expected form is a
        // fixed prefix plus 12 uppercase hex digits, e.g. AGA-REC-0A1B2C3D4E5F.
        assertTrue(cleInitiale, Regex("AGA-REC-[0-9A-F]{12}").matches(cleInitiale))
        regle.onNodeWithText(cleInitiale).assertExists()
        regle.onNodeWithText("Copier").performClick()
        regle.onNodeWithText("Clé initiale copiée").assertExists()
        val pressePapiers = activite.getSystemService(ClipboardManager::class.java)!!
        assertEquals(cleInitiale, pressePapiers.primaryClip!!.getItemAt(0).text.toString())
        val avant = cleInitiale
        // Recreation rebuilds the activity, so the key must come from persisted preferences and
        // not from memory.
        regle.activityRule.scenario.recreate()
        assertEquals(avant, cleInitiale)
        // This test never entered trial mode, so going back lands on the intro, which shows
        // "Continuer en mode essai".
        regle.onNodeWithText("← Retour au mode essai").performClick()
        regle.onNodeWithText("Continuer en mode essai").assertExists()
    }

    @Test
    fun demandeDeCleParEmail() {
        ouvrirActivation()
        // With the order number field still empty, the button only shows a prompt.
        regle.onNodeWithText("Demander par email").performClick()
        regle.onNodeWithText("Veuillez saisir votre numéro de commande").assertExists()

        // Entered in lowercase; the mail body is expected to hold "CMD-4521", so the app
        // upper-cases the number.
        regle.onNodeWithText("Numéro de commande").performTextInput("cmd-4521")
        regle.onNodeWithText("Demander par email").performClick()
        // Robolectric records started intents without running them; nextStartedActivity returns
        // the latest one.
        val intention = shadowOf(activite).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, intention.action)
        assertEquals("mailto:", intention.dataString)
        assertEquals("activation@example.com", intention.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Demande d'activation FenneTec Recorder", intention.getStringExtra(Intent.EXTRA_SUBJECT))
        val corps = intention.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(corps, corps.contains("CMD-4521") && corps.contains(cleInitiale))

        // From here Robolectric throws ActivityNotFoundException for intents nothing resolves, and
        // no mail app is installed, so the next click reaches the app's fallback message.
        shadowOf(activite.application).checkActivities(true)
        regle.onNodeWithText("Demander par email").performClick()
        regle.onNodeWithText("Aucune application de messagerie disponible").assertExists()
    }

    @Test
    fun cleRefusee() {
        ouvrirActivation()
        regle.onNodeWithText("Valider l'activation").performClick()
        regle.onNodeWithText("Saisissez la clé d'activation").assertExists()
        // The entered key is refused, and the stored activation state stays false.
        regle.onNodeWithText("Clé d'activation").performTextInput("AGA-REC-0000-0000-0000")
        regle.onNodeWithText("Valider l'activation").performClick()
        regle.onNodeWithText("Clé d'activation incorrecte").assertExists()
        assertFalse(ActivationManager.estActive(activite))
    }

    @Test
    fun identifiantInstallationConserveOuRemplaceSiVide() {
        val contexte = ApplicationProvider.getApplicationContext<Context>()
        val prefs = contexte.getSharedPreferences("activation_prefs", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the next read sees the value.
        prefs.edit().putString("installation_id", "0A1B2C3D4E5F").commit()
        assertEquals("AGA-REC-0A1B2C3D4E5F", ActivationManager.getCleInitiale(contexte))
        // A whitespace-only id counts as absent: getInstallationId makes a new 12-digit hex id and
        // writes it over the blank one.
        prefs.edit().putString("installation_id", "  ").commit()
        val nouvelle = ActivationManager.getInstallationId(contexte)
        assertTrue(nouvelle, Regex("[0-9A-F]{12}").matches(nouvelle))
        assertEquals(nouvelle, prefs.getString("installation_id", null))
        assertNotEquals("  ", nouvelle)
    }
}
