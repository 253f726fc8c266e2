package fr.fennetec.recorder

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Gère la vérification des mises à jour de l'application via un fichier de version
 * hébergé sur le serveur de mise à jour.
 */
class MiseAJourManager(private val context: Context) {

    companion object {
        private const val URL_VERSION = "https://updates.example/data/recorder-version.json"
        private const val CONNECTION_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 10_000
        private const val URL_VALIDE_PREFIXE = "https://updates.example/downloads/"
    }

    /**
     * Retourne le versionCode actuel de l'application installée.
     */
    fun obtenirVersionInstallee(): Long {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from API 28. Older devices expose only the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Vérifie si une mise à jour est disponible en interrogeant le fichier de version.
     *
     * @return [InformationMiseAJour] s'il y a une mise à jour, `null` sinon.
     */
    suspend fun verifierMiseAJour(): InformationMiseAJour? = withContext(Dispatchers.IO) {
        // Declared outside try so finally can disconnect on every exit path.
        var connexion: HttpURLConnection? = null
        try {
            // The version file's address is a setting whose default is the update server's.
            val urlVersion = context.getSharedPreferences("parametres_app", Context.MODE_PRIVATE)
                .getString("urlVersion", URL_VERSION) ?: URL_VERSION
            connexion = (URL(urlVersion).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECTION_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                requestMethod = "GET"
                useCaches = false
            }

            // Any non-200 status means no update rather than an error.
            if (connexion.responseCode != HttpURLConnection.HTTP_OK) {
                return@withContext null
            }

            val json = connexion.inputStream.bufferedReader().use { it.readText() }
            val objet = JSONObject(json)

            // getLong and getString throw on a missing key, and the catch turns that into null.
            // message alone is optional and defaults to empty.
            val versionCodeServeur = objet.getLong("versionCode")
            val versionCodeInstallee = obtenirVersionInstallee()

            // Pas de mise à jour si la version du serveur n'est pas plus récente
            if (versionCodeServeur <= versionCodeInstallee) {
                return@withContext null
            }

            // Vérification de sécurité : l'URL de l'APK doit pointer vers le bon domaine
            val apkUrl = objet.getString("apkUrl")
            // The prefix includes the path and trailing slash, so only URLs under that exact host
            // and directory are accepted.
            if (!apkUrl.startsWith(URL_VALIDE_PREFIXE)) {
                return@withContext null
            }

            InformationMiseAJour(
                versionCode = versionCodeServeur,
                versionName = objet.getString("versionName"),
                apkUrl = apkUrl,
                message = objet.optString("message", ""),
            )
        } catch (e: Exception) {
            // En cas d'erreur, on ne bloque pas l'utilisateur : retourne null.
            e.printStackTrace()
            // Network, JSON and package lookup failures all give the same result as having no
            // update.
            null
        } finally {
            connexion?.disconnect()
        }
    }
}
