/*
 * Picks one of three full-screen Compose views from three state flags: the activation screen, a
 * trial intro, or the recorder. The `when` branches are checked in order, so the activation screen
 * wins only while the app is not activated. Activation, starting the trial and opening activation
 * from the recorder each just flip a flag, and recomposition then shows the matching view.
 */
package fr.fennetec.recorder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            MaterialTheme {
                // Plain `remember` rather than saved state, so on recreation (such as rotation)
                // this is read again from ActivationManager instead of being restored from the
                // bundle.
                val activated = remember { mutableStateOf(ActivationManager.estActive(this)) }
                // Kept across recreation, so a user who has started the trial is not sent back to
                // the intro after a rotation.
                val trialStarted = rememberSaveable { mutableStateOf(false) }
                val showActivation = rememberSaveable { mutableStateOf(false) }

                when {
                    // If activation is already true, this flag alone does nothing: the second
                    // branch also fails, and `else` shows the recorder.
                    showActivation.value && !activated.value -> {
                        BackHandler(enabled = false) {
                            showActivation.value = false
                        }

                        Column(modifier = Modifier.fillMaxSize()) {
                            TextButton(
                                onClick = { showActivation.value = false }
                            ) {
                                
                            }

                            // The callback sets activated, clears trialStarted and closes this
                            // view, so the next composition falls to `else` and shows
                            // RecorderScreen with isActivated true.
                            ActivationScreen(
                                onActivate = {
                                    activated.value = true
                                    trialStarted.value = false
                                    showActivation.value = false
                                }
                            )
                        }
                    }

                    // Shown only before the trial starts on an unactivated install; once
                    // trialStarted is true, the user stays in the recorder until activation is
                    // opened.
                    !activated.value && !trialStarted.value -> {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "FenneTec Recorder",
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold
                            )

                            Spacer(modifier = Modifier.height(24.dp))

                            Text("Version d'essai : 3 enregistrements de 3 minutes maximum par jour.")

                            Spacer(modifier = Modifier.height(24.dp))

                            Button(
                                onClick = { showActivation.value = true },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                
                            }

                            Spacer(modifier = Modifier.height(12.dp))

                            // Starting the trial only sets the flag; the screen changes to the
                            // recorder with isActivated false.
                            OutlinedButton(
                                onClick = { trialStarted.value = true },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                
                            }
                        }
                    }

                    else -> {
                        // The recorder can reopen activation through this callback; if the user
                        // closes it without activating, trialStarted is still true, so the
                        // recorder appears again.
                        RecorderScreen(
                            isActivated = activated.value,
                            onOpenActivation = { showActivation.value = true }
                        )
                    }
                }
            }
        }
    }
}
