package fr.fennetec.recorder

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user would, under Robolectric (its host here): microphone allowed, the
 * update server stand-in serving stubs/serveur-mise-a-jour/www. Saves the intro to
 * target/demarrage.png, then, after "Continuer en mode essai", the recorder with the update
 * dialog to target/enregistreur.png.  Run: mvn -B -q test -Dtest=LancerApplication
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LancerApplication {
    @get:Rule
    val regle = createEmptyComposeRule()

    @Test
    fun lancer() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ServeurMiseAJour(File("stubs/serveur-mise-a-jour/www")).use { serveur ->
            pointerMiseAJour(application, serveur.url)
            ActivityScenario.launch(MainActivity::class.java).use {
                regle.waitForIdle()
                enregistrerEcran(File("target/demarrage.png"))
                regle.onNodeWithText("Continuer en mode essai").performClick()
                regle.waitUntil(10_000) {
                    regle.onAllNodesWithText("Mise à jour disponible").fetchSemanticsNodes().isNotEmpty()
                }
                enregistrerEcran(File("target/enregistreur.png"))
            }
        }
    }

    // Draws every window (the activity's, then its dialogs centred over it) into one PNG.
    private fun enregistrerEcran(fichier: File) {
        val global = WindowManagerGlobal.getInstance()
        val fenetres = global.viewRootNames.map { global.getRootView(it) }
        val image = Bitmap.createBitmap(fenetres[0].width, fenetres[0].height, Bitmap.Config.ARGB_8888)
        val toile = Canvas(image)
        fenetres.forEach { vue ->
            toile.save()
            toile.translate((image.width - vue.width) / 2f, if (vue === fenetres[0]) 0f else (image.height - vue.height) / 2f)
            vue.draw(toile)
            toile.restore()
        }
        fichier.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Écran enregistré : ${fichier.absolutePath}")
    }
}
