/*
 * Carries an available update's version code, version name, APK URL and message.
 */
package fr.fennetec.recorder

data class InformationMiseAJour(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String,
    val message: String
)
