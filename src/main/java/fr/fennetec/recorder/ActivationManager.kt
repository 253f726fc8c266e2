/*
 * Keeps an installation identifier, an activation flag and a daily count of trial sessions in one
 * private SharedPreferences file. getInstallationId creates and stores a random ID on first use,
 * and getCleInitiale builds the initial key from it. verifierCleActivation compares the user's
 * input with an HMAC-derived code of that initial key and sets the activated flag on a match.
 * Trial counters reset whenever the stored date differs from today, so the readers call
 * verifierNouveauJour before reading the count. An activated installation bypasses the trial quota
 * in essaiDisponible and demarrerNouvelEssai.
 */
package fr.fennetec.recorder

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ActivationManager {
    private const val PREFS_NAME = "activation_prefs"

    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val KEY_ACTIVATED = "activated"
    private const val KEY_ACTIVATION_CODE = "activation_code"
    private const val KEY_DATE_ESSAI = "date_essai"
    private const val KEY_NB_ESSAIS_JOUR = "nb_essais_jour"

    private const val SECRET_ANDROID = "ACTIVATION_SECRET_PLACEHOLDER"
    private const val PREFIXE_CLE_INITIALE = "AGA-REC"

    const val MAX_ESSAIS_PAR_JOUR = 3
    /**
     * 3 × 60 × 1000 = 180000 ms, three minutes per trial session.
     */
    const val DUREE_ESSAI_MILLISECONDES = 3L * 60L * 1000L

    fun getInstallationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val idExistant = prefs.getString(KEY_INSTALLATION_ID, null)

        // A blank stored value counts as absent, so a fresh ID replaces it.
        if (!idExistant.isNullOrBlank()) {
            return idExistant
        }

        val nouvelId = genererIdentifiantInstallation()
        // apply() updates the in-memory preferences at once, so later calls in the process read
        // this same ID even before the disk write completes.
        prefs.edit().putString(KEY_INSTALLATION_ID, nouvelId).apply()
        return nouvelId
    }

    fun getCleInitiale(context: Context): String {
        // For example, ID "0A1B2C3D4E5F" gives "AGA-REC-0A1B2C3D4E5F".
        return "$PREFIXE_CLE_INITIALE-${getInstallationId(context)}"
    }

    fun estActive(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_ACTIVATED, false)
    }

    fun verifierCleActivation(context: Context, cleSaisie: String): Boolean {
        val cleInitiale = getCleInitiale(context)
        val cleAttendue = calculerCleActivation(cleInitiale)
        // Trimming and uppercasing let lowercase or space-padded input match; the expected key is
        // all uppercase because its prefix is uppercase and its hex uses %02X.
        val cleSaisieNormalisee = cleSaisie
            .trim()
            .uppercase(Locale.ROOT)

        if (cleSaisieNormalisee == cleAttendue) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ACTIVATED, true)
                .putString(KEY_ACTIVATION_CODE, cleSaisieNormalisee)
                .apply()

            return true
        }

        return false
    }

    // Clé d'activation : 12 premiers caractères hexadécimaux du HMAC-SHA256 de la clé initiale
    fun calculerCleActivation(cleInitiale: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        val key = SecretKeySpec(
            SECRET_ANDROID.toByteArray(Charsets.UTF_8),
            "HmacSHA256"
        )

        mac.init(key)

        // The input is uppercased before hashing, so an initial key differing only in case yields
        // the same activation key.
        val signatureBytes = mac.doFinal(
            cleInitiale
                .uppercase(Locale.ROOT)
                .toByteArray(Charsets.UTF_8)
        )

        // Each byte becomes two uppercase hex digits; the 32-byte HMAC gives 64 characters, of
        // which only the first 12 (six bytes) are kept.
        val hex = signatureBytes.joinToString("") {
            "%02X".format(it)
        }.take(12)

        // Groups the 12 hex characters 4-4-4, e.g. "1A2B3C4D5E6F" becomes
        // "AGA-REC-1A2B-3C4D-5E6F".
        return "AGA-REC-${hex.substring(0, 4)}-${hex.substring(4, 8)}-${hex.substring(8, 12)}"
    }

    fun getEssaisUtilisesAujourdHui(context: Context): Int {
        verifierNouveauJour(context)

        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_NB_ESSAIS_JOUR, 0)
    }

    fun getEssaisRestantsAujourdHui(context: Context): Int {
        // coerceAtLeast keeps the result at zero if the stored count ever exceeds the maximum.
        val restants = MAX_ESSAIS_PAR_JOUR - getEssaisUtilisesAujourdHui(context)
        return restants.coerceAtLeast(0)
    }

    fun essaiDisponible(context: Context): Boolean {
        // An activated installation always has a session available, whatever the counter says.
        if (estActive(context)) return true
        return getEssaisRestantsAujourdHui(context) > 0
    }

    fun demarrerNouvelEssai(context: Context): Boolean {
        if (estActive(context)) return true

        // Resetting first means yesterday's count never blocks today's first trial.
        verifierNouveauJour(context)

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val essaiUtilise = prefs.getInt(KEY_NB_ESSAIS_JOUR, 0)

        // With 3 sessions already used, the call returns false and leaves the counter unchanged.
        if (essaiUtilise >= MAX_ESSAIS_PAR_JOUR) {
            return false
        }

        // With 2 used, this stores 3, so the next call on the same day is refused.
        prefs.edit()
            .putInt(KEY_NB_ESSAIS_JOUR, essaiUtilise + 1)
            .apply()

        return true
    }

    private fun verifierNouveauJour(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val dateAujourdhui = getDateAujourdhui()
        // The "" default never equals a formatted date, so the first call ever stores today's date
        // and a zero count.
        val dateEnregistree = prefs.getString(KEY_DATE_ESSAI, "")

        if (dateEnregistree != dateAujourdhui) {
            prefs.edit()
                .putString(KEY_DATE_ESSAI, dateAujourdhui)
                .putInt(KEY_NB_ESSAIS_JOUR, 0)
                .apply()
        }
    }

    private fun getDateAujourdhui(): String {
        // The day boundary follows the device clock and its default time zone, so the counter
        // resets at local midnight.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            .format(Date())
    }

    private fun genererIdentifiantInstallation(): String {
        val random = SecureRandom()
        // Six random bytes give a 12-character uppercase hex ID.
        val bytes = ByteArray(6)
        random.nextBytes(bytes)

        return bytes.joinToString("") {
            "%02X".format(it)
        }
    }
}
