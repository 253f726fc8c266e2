/*
 * Limits use to MAX_ESSAIS trials per calendar day, with the count kept in private
 * SharedPreferences. Every count read goes through verifierDate, which resets the count to zero
 * whenever the stored yyyy-MM-dd date differs from today's. consommerEssai then increments the
 * count with a synchronous commit.
 */
package fr.fennetec.recorder

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EssaiManager(context: Context) {

    companion object {
        const val MAX_ESSAIS = 3
        /**
         * 3 minutes, or 180 000 ms.
         */
        const val DUREE_MAX_MS = 3 * 60 * 1000L
    }

    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(
            "fennetec_essais",
            Context.MODE_PRIVATE
        )

    private fun dateDuJour(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).format(Date())
    }

    /**
     * On a new day, or on first run when the stored date is empty, the count drops back to 0. This
     * reset is written asynchronously with apply.
     */
    private fun verifierDate() {
        val aujourdHui = dateDuJour()
        val dateEnregistree = preferences.getString("date", "") ?: ""

        if (dateEnregistree != aujourdHui) {
            preferences.edit()
                .putString("date", aujourdHui)
                .putInt("nombre_essais", 0)
                .apply()
        }
    }

    fun nombreEssaisUtilises(): Int {
        verifierDate()
        return preferences.getInt("nombre_essais", 0)
    }

    fun nombreEssaisRestants(): Int {
        // Clamped at 0, so a stored count above MAX_ESSAIS gives 0 rather than a negative number;
        // for example, 1 used leaves 2.
        return (MAX_ESSAIS - nombreEssaisUtilises()).coerceAtLeast(0)
    }

    fun peutDemarrer(): Boolean {
        return nombreEssaisRestants() > 0
    }

    fun consommerEssai(): Boolean {
        verifierDate()

        val utilises = nombreEssaisUtilises()

        // Once 3 trials are used, this returns false without writing anything.
        if (utilises >= MAX_ESSAIS) {
            return false
        }

        /*
         * commit() écrit de façon synchrone et
         * retourne true uniquement si la
         * persistance a réussi.
         */
        return preferences.edit()
            .putInt("nombre_essais", utilises + 1)
            .commit()
    }
}
