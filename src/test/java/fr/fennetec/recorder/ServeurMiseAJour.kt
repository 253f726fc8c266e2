/*
 * Launches a shell script that serves a folder on a free local port, and the constructor blocks
 * until that port accepts connections. Tests then publish version JSON into the folder and close
 * the server to stop the process.
 */
package fr.fennetec.recorder

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket

/**
 * Runs the update server stand-in (stubs/serveur-mise-a-jour) over a folder on a free port, and
 * points the app's "urlVersion" setting at it.
 */
class ServeurMiseAJour(private val dossier: File) : AutoCloseable {
    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed at once so the
     * script can bind it.
     */
    val port = ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:$port/data/recorder-version.json"
    private val processus = ProcessBuilder("bash", "stubs/serveur-mise-a-jour/serveur.sh", "$port", dossier.path)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    init {
        var pret = false
        // Polls up to 100 times, 50 ms apart (about 5 s), until a TCP connect succeeds.
        for (essai in 1..100) {
            pret = try { Socket("127.0.0.1", port).close(); true } catch (_: IOException) { false }
            if (pret) break
            Thread.sleep(50)
        }
        // Construction fails with IllegalStateException if the port never answered.
        check(pret) { "le serveur de mise à jour ne répond pas" }
    }

    fun publier(json: String) {
        File(dossier, "data").mkdirs()
        // This path matches the one in url, so the server returns this JSON.
        File(dossier, "data/recorder-version.json").writeText(json)
    }

    override fun close() {
        processus.destroy()
    }
}

fun pointerMiseAJour(context: Context, url: String) {
    context.getSharedPreferences("parametres_app", Context.MODE_PRIVATE).edit().putString("urlVersion", url).commit()
}
