/*
 * Loads and saves the app settings in a private SharedPreferences file, and provides a Compose
 * screen that edits them. The screen copies the ParametresApp it receives into local state and
 * changes only that copy. While the screen is shown, it reads the chosen input on a background
 * thread and shows a live microphone level, so the trigger threshold can be set against real
 * sound. The screen persists nothing itself: the save button hands a new ParametresApp to
 * onEnregistrer. The same keys must be used in both chargerParametres and enregistrerParametres.
 */
package fr.fennetec.recorder

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Each field has a default that applies when its key is absent. A fresh install therefore gives
 * manual mode, input -1, threshold -22 dB, 3 s of silence, a 3 s pause, 10 min maximum, 2 s of
 * pre-recording and a 3 s skip step.
 */
fun chargerParametres(context: Context): ParametresApp {
    val prefs = context.getSharedPreferences("parametres_app", Context.MODE_PRIVATE)

    return ParametresApp(
        modeAutomatique = prefs.getBoolean("modeAutomatique", false),
        entreeAudioId = prefs.getInt("entreeAudioId", -1),
        seuilDb = prefs.getFloat("seuilDb", -22f),
        dureeSilence = prefs.getFloat("dureeSilence", 3f),
        pauseAvantNouvelEnregistrement = prefs.getFloat("pauseAvantNouvelEnregistrement", 3f),
        dureeMaxMinutes = prefs.getInt("dureeMaxMinutes", 10),
        preEnregistrementSecondes = prefs.getFloat("preEnregistrementSecondes", 2f),
        avanceReculLectureSecondes = prefs.getInt("avanceReculLectureSecondes", 3),
    )
}

/**
 * Writes every field under the keys that chargerParametres reads. If a key is renamed in only one
 * of the two functions, later loads fall back to the default. apply() writes to disk
 * asynchronously, so this returns before the data reaches storage.
 */
fun enregistrerParametres(context: Context, parametres: ParametresApp) {
    val prefs = context.getSharedPreferences("parametres_app", Context.MODE_PRIVATE)

    prefs.edit()
        .putBoolean("modeAutomatique", parametres.modeAutomatique)
        .putInt("entreeAudioId", parametres.entreeAudioId)
        .putFloat("seuilDb", parametres.seuilDb)
        .putFloat("dureeSilence", parametres.dureeSilence)
        .putFloat("pauseAvantNouvelEnregistrement", parametres.pauseAvantNouvelEnregistrement)
        .putInt("dureeMaxMinutes", parametres.dureeMaxMinutes)
        .putFloat("preEnregistrementSecondes", parametres.preEnregistrementSecondes)
        .putInt("avanceReculLectureSecondes", parametres.avanceReculLectureSecondes)
        .apply()
}

/**
 * Edits stay in local state until the save button is pressed; onRetour receives nothing, so
 * leaving that way drops them.
 */
@Composable
fun SettingsScreen(
    parametresInitiaux: ParametresApp,
    onRetour: () -> Unit,
    onEnregistrer: (ParametresApp) -> Unit,
) {
    val context = LocalContext.current

    // remember has no key, so each field is seeded once. A different parametresInitiaux passed in
    // later does not reset fields while the screen stays composed.
    var modeAutomatique by remember {
        mutableStateOf(parametresInitiaux.modeAutomatique)
    }

    var entreeAudioId by remember {
        mutableStateOf(parametresInitiaux.entreeAudioId)
    }

    var seuilDb by remember {
        mutableStateOf(parametresInitiaux.seuilDb)
    }

    var dureeSilence by remember {
        mutableStateOf(parametresInitiaux.dureeSilence)
    }

    var pauseAvantNouvelEnregistrement by remember {
        mutableStateOf(parametresInitiaux.pauseAvantNouvelEnregistrement)
    }

    // The maximum duration and the skip step are held as Float because Slider works on Float
    // values; both are truncated back to Int at save.
    var dureeMaxMinutes by remember {
        mutableStateOf(parametresInitiaux.dureeMaxMinutes.toFloat())
    }

    var preEnregistrementSecondes by remember {
        mutableStateOf(parametresInitiaux.preEnregistrementSecondes)
    }

    var avanceReculLectureSecondes by remember {
        mutableStateOf(parametresInitiaux.avanceReculLectureSecondes.toFloat())
    }

    // The meter starts at its -60 dB floor with an empty bar and stays there until the first
    // buffer is measured.
    var niveauDb by remember {
        mutableStateOf(-60f)
    }

    var niveauLineaire by remember {
        mutableStateOf(0f)
    }

    var menuOuvert by remember {
        mutableStateOf(false)
    }

    // The inputs are read synchronously at first composition, so the first frame can already show
    // the selected input's name.
    var entreesAudio by remember {
        mutableStateOf(obtenirEntreesAudio(context))
    }

    // Runs once per entry into composition. An id of -1 means no input is stored, so the first
    // listed input is chosen. That choice is saved only if the user saves. With an empty list, the
    // id stays -1.
    LaunchedEffect(Unit) {
        entreesAudio = obtenirEntreesAudio(context)

        if (entreeAudioId == -1 && entreesAudio.isNotEmpty()) {
            entreeAudioId = entreesAudio[0].id
        }
    }

    // This is null when the stored id is not in the current list; the button then shows a
    // placeholder.
    val entreeAudioSelectionnee = entreesAudio.firstOrNull {
        it.id == entreeAudioId
    }

    // Keyed on entreeAudioId: choosing another input disposes the current recorder and opens a new
    // one for that device.
    DisposableEffect(entreeAudioId) {
        // 44.1 kHz mono 16-bit PCM, so each sample fits in one Short.
        val sampleRate = 44100
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT

        // getMinBufferSize gives a size in bytes, or a negative error code for an unsupported
        // configuration. The bufferSize > 0 test below guards against that code.
        val bufferSize = AudioRecord.getMinBufferSize(
            sampleRate,
            channelConfig,
            audioFormat,
        )

        var audioRecord: AudioRecord? = null
        val mesureEnCours = AtomicBoolean(false)

        // Without RECORD_AUDIO, no recorder is opened and the meter stays at -60 dB.
        val permissionMicroOk = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED

        if (permissionMicroOk && bufferSize > 0) {
            try {
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize,
                )

                val deviceChoisie = obtenirDeviceAudio(
                    context,
                    entreeAudioId,
                )

                // If no device matches the id, the recorder keeps its default MIC source.
                if (deviceChoisie != null) {
                    audioRecord?.setPreferredDevice(deviceChoisie)
                }

                audioRecord?.startRecording()
                // The flag is set only after recording starts. The loop runs while it is true, and
                // onDispose clears it.
                mesureEnCours.set(true)

                // Mesure continue du niveau micro (RMS converti en dB, borné entre -60 et 0)
                Thread {
                    // The byte count is used as the number of shorts, so the array holds twice the
                    // minimum buffer. read may fill less of it.
                    val buffer = ShortArray(bufferSize)

                    while (mesureEnCours.get()) {
                        // read returns the number of samples read or a negative error code; a null
                        // recorder yields 0. The lecture > 0 test skips both cases.
                        val lecture = audioRecord?.read(buffer, 0, buffer.size) ?: 0

                        if (lecture > 0) {
                            var somme = 0.0

                            for (i in 0 until lecture) {
                                val valeur = buffer[i].toDouble()
                                somme += valeur * valeur
                            }

                            // Root mean square of the samples read. For example, a steady
                            // amplitude of 3277 gives an RMS of 3277; 3277 / 32767 ≈ 0.1, and
                            // 20·log10(0.1) = -20 dB.
                            val valeurEfficace = sqrt(somme / lecture)

                            // Pure silence would give log10(0), which is negative infinity, so it
                            // is mapped straight to the floor.
                            val decibels = if (valeurEfficace > 0.0) {
                                (20.0 * log10(valeurEfficace / Short.MAX_VALUE.toDouble())).toFloat()
                            } else {
                                -60f
                            }

                            // Samples at -32768 can push the RMS slightly above Short.MAX_VALUE,
                            // and so above 0 dB. Very quiet input falls below -60 dB. The clamp
                            // keeps both within the slider's range.
                            val decibelsLimites = decibels.coerceIn(-60f, 0f)

                            niveauDb = decibelsLimites
                            // Maps -60..0 dB linearly onto 0..1 for the progress bar: -60 → 0, -30
                            // → 0.5, and -20 → about 0.67.
                            niveauLineaire = ((decibelsLimites + 60f) / 60f).coerceIn(0f, 1f)
                        }
                    }
                }.start()
            } catch (erreur: Exception) {
                // A failure while building or starting the recorder is only logged. The meter
                // keeps its last value, and onDispose still releases whatever was created.
                erreur.printStackTrace()
            }
        }

        // Clearing the flag lets the loop end once its current read returns; the recorder is then
        // stopped and released.
        onDispose {
            mesureEnCours.set(false)

            // stop() can throw on a recorder that never started; the error is swallowed so that
            // release() still runs.
            try {
                audioRecord?.stop()
            } catch (erreur: Exception) {
                // Rien
            }

            audioRecord?.release()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .navigationBarsPadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Paramètres",
            fontSize = 26.sp,
        )

        Spacer(modifier = Modifier.height(20.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Mode automatique",
                modifier = Modifier.weight(1f),
            )

            Switch(
                checked = modeAutomatique,
                onCheckedChange = {
                    modeAutomatique = it
                },
            )
        }

        Spacer(modifier = Modifier.height(20.dp))

        Text(
            text = "Entrée audio",
            fontSize = 18.sp,
        )

        Spacer(modifier = Modifier.height(6.dp))

        Box(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The inputs are listed again each time the menu opens, so devices plugged in or
            // removed since the last read appear.
            OutlinedButton(
                onClick = {
                    entreesAudio = obtenirEntreesAudio(context)
                    menuOuvert = true
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(entreeAudioSelectionnee?.nom ?: "Sélectionner un micro")
            }

            DropdownMenu(
                expanded = menuOuvert,
                onDismissRequest = {
                    menuOuvert = false
                },
            ) {
                entreesAudio.forEach { entree ->
                    DropdownMenuItem(
                        text = {
                            Text(entree.nom)
                        },
                        onClick = {
                            entreeAudioId = entree.id
                            menuOuvert = false
                        },
                    )
                }
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // toInt() truncates toward zero, so -22.7 dB shows as -22.
        Text("Niveau micro actuel : ${niveauDb.toInt()} dB")

        Spacer(modifier = Modifier.height(6.dp))

        LinearProgressIndicator(
            progress = { niveauLineaire },
            modifier = Modifier
                .fillMaxWidth()
                .height(18.dp),
        )

        Spacer(modifier = Modifier.height(20.dp))

        Text("Seuil de déclenchement : ${seuilDb.toInt()} dB")

        // Uses the same -60..0 range as the meter, so the threshold and the live level can be
        // compared directly.
        Slider(
            value = seuilDb,
            onValueChange = {
                seuilDb = it
            },
            valueRange = -60f..0f,
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text("Silence avant arrêt : ${"%.1f".format(dureeSilence)} s")

        Slider(
            value = dureeSilence,
            onValueChange = {
                dureeSilence = it
            },
            valueRange = 0.5f..10f,
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text("Pause avant nouvel enregistrement : ${"%.1f".format(pauseAvantNouvelEnregistrement)} s")

        Slider(
            value = pauseAvantNouvelEnregistrement,
            onValueChange = {
                pauseAvantNouvelEnregistrement = it
            },
            valueRange = 0f..10f,
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text("Durée maximale : ${dureeMaxMinutes.toInt()} min")

        // The slider is continuous, and the value is truncated at save: 12.9 becomes 12 min,
        // matching the label.
        Slider(
            value = dureeMaxMinutes,
            onValueChange = {
                dureeMaxMinutes = it
            },
            valueRange = 1f..60f,
        )

        Spacer(modifier = Modifier.height(15.dp))

        Text("Pré-enregistrement : ${"%.1f".format(preEnregistrementSecondes)} s")

        Slider(
            value = preEnregistrementSecondes,
            onValueChange = {
                preEnregistrementSecondes = it
            },
            valueRange = 0f..5f,
        )

        Spacer(modifier = Modifier.height(20.dp))

        Text("Avance / recul du lecteur : ${avanceReculLectureSecondes.toInt()} s")

        // With a 1..10 range, steps = 8 gives ten stops one second apart, so toInt() at save loses
        // nothing.
        Slider(
            value = avanceReculLectureSecondes,
            onValueChange = {
                avanceReculLectureSecondes = it
            },
            valueRange = 1f..10f,
            steps = 8,
        )

        Spacer(modifier = Modifier.height(30.dp))

        // Builds a new ParametresApp from the current state, truncating the two Float-held counts
        // to Int.
        Button(
            onClick = {
                onEnregistrer(
                    ParametresApp(
                        modeAutomatique = modeAutomatique,
                        entreeAudioId = entreeAudioId,
                        seuilDb = seuilDb,
                        dureeSilence = dureeSilence,
                        pauseAvantNouvelEnregistrement = pauseAvantNouvelEnregistrement,
                        dureeMaxMinutes = dureeMaxMinutes.toInt(),
                        preEnregistrementSecondes = preEnregistrementSecondes,
                        avanceReculLectureSecondes = avanceReculLectureSecondes.toInt(),
                    )
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Enregistrer")
        }

        Spacer(modifier = Modifier.height(10.dp))

        // Leaves without passing the edits anywhere.
        OutlinedButton(
            onClick = onRetour,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Retour")
        }

        Spacer(modifier = Modifier.height(20.dp))
    }
}
