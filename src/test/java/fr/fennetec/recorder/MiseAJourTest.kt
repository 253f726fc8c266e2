/*
 * Tests the update check against a local ServeurMiseAJour: publier sets the JSON it serves at
 * serveur.url, and pointerMiseAJour points the app at a URL. This must happen before MainActivity
 * is launched, because the activity fetches the update after the user picks trial mode and shows a
 * dialog. MiseAJourManager.verifierMiseAJour returns an InformationMiseAJour or null, and the last
 * test lists the cases that give null.
 */
package fr.fennetec.recorder

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MiseAJourTest {
    /**
     * An empty rule, since each test launches the activity itself with ActivityScenario once the
     * server is set up.
     */
    @get:Rule
    val regle = createEmptyComposeRule()

    private val contexte = ApplicationProvider.getApplicationContext<Context>()
    /**
     * JUnit makes a new instance per test, so each test gets its own server over a fresh temporary
     * directory; it is closed in arreter.
     */
    private val serveur = ServeurMiseAJour(Files.createTempDirectory("mise-a-jour").toFile())

    @After
    fun arreter() = serveur.close()

    /**
     * Builds the served JSON; versionName is "1.<code>", so code 2 shows as "1.2". The default
     * apkUrl is under the host the app accepts, while another host is refused in the last test.
     */
    private fun version(code: Int, apkUrl: String = "https://updates.example/downloads/r.apk") =
        """{"versionCode": $code, "versionName": "1.$code", "apkUrl": "$apkUrl", "message": "Nouveautés"}"""

    /**
     * Points the app at the URL, then blocks the test thread on the suspending check, which makes
     * a real request to the local server.
     */
    private fun verifier(url: String = serveur.url): InformationMiseAJour? {
        pointerMiseAJour(contexte, url)
        return runBlocking { MiseAJourManager(contexte).verifierMiseAJour() }
    }

    @Test
    fun nouvelleVersionProposeeEtTelechargee() {
        serveur.publier(version(2))
        pointerMiseAJour(contexte, serveur.url)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            regle.onNodeWithText("Continuer en mode essai").performClick()
            // The check runs asynchronously, so the test polls for the dialog for up to 10 s.
            regle.waitUntil(10_000) {
                regle.onAllNodesWithText("Mise à jour disponible").fetchSemanticsNodes().isNotEmpty()
            }
            regle.onNodeWithText("Une nouvelle version", substring = true).assertExists()
            regle.onNodeWithText("1.2", substring = true).assertExists()
            regle.onNodeWithText("Nouveautés").assertExists()
            regle.onNodeWithText("Télécharger").performClick()
            regle.onNodeWithText("Mise à jour disponible").assertDoesNotExist()
            // onActivity runs on the main thread with the live activity; the download opens the
            // APK URL through ACTION_VIEW instead of fetching it in-app.
            scenario.onActivity { activite ->
                val intention = shadowOf(activite).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intention.action)
                assertEquals("https://updates.example/downloads/r.apk", intention.dataString)
            }
        }
    }

    @Test
    fun plusTardFerme() {
        serveur.publier(version(2))
        pointerMiseAJour(contexte, serveur.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            regle.onNodeWithText("Continuer en mode essai").performClick()
            regle.waitUntil(10_000) {
                regle.onAllNodesWithText("Plus tard").fetchSemanticsNodes().isNotEmpty()
            }
            regle.onNodeWithText("Plus tard").performClick()
            regle.onNodeWithText("Mise à jour disponible").assertDoesNotExist()
        }
    }

    /**
     * Each case must give null: the same versionCode (1), a link outside the accepted prefix, a
     * missing versionName, an HTTP 404 and a refused connection.
     */
    @Test
    fun aucuneMiseAJourSansVersionPlusRecenteValide() {
        serveur.publier(version(1))
        assertNull("même version", verifier())
        serveur.publier(version(5, apkUrl = "https://ailleurs.example/downloads/r.apk"))
        assertNull("lien hors du préfixe", verifier())
        serveur.publier("""{"versionCode": 5, "apkUrl": "https://updates.example/downloads/r.apk"}""")
        assertNull("versionName manquant", verifier())
        // Swapping the file name in the URL asks for a file that was never published.
        assertNull("réponse 404", verifier(serveur.url.replace("recorder-version", "absent")))
        // Binds a free ephemeral port and closes it at once, so a connection to that port is
        // expected to be refused.
        val portFerme = java.net.ServerSocket(0).use { it.localPort }
        assertNull("pas de serveur", verifier("http://127.0.0.1:$portFerme/data/recorder-version.json"))
    }
}
