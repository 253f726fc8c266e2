/*
 * Builds the Compose screen where a user requests and then enters an activation key. The initial
 * key from ActivationManager is shown, can be copied, and goes with the order number into a
 * prefilled email request. The key typed back in is checked by
 * ActivationManager.verifierCleActivation, and only a positive result invokes onActivationValidee.
 * Every action reports its outcome through one shared message state shown at the bottom, so the
 * latest action's text replaces the previous one.
 */
package fr.fennetec.recorder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

/**
 * Called when the entered key verifies; it defaults to a no-op, so a caller that omits it gets
 * only the success message.
 */
@Composable
fun ActivationScreen(
    onActivationValidee: () -> Unit = {}
) {

    val context = LocalContext.current

    // Held in remember, so ActivationManager.getCleInitiale runs once while this screen stays in
    // the composition, not on every recomposition; the copy button and the email body both reuse
    // this value.
    val cleInitiale = remember {
        ActivationManager.getCleInitiale(context)
    }

    val activationKey = remember {
        mutableStateOf("")
    }

    val commandNumber = remember {
        mutableStateOf("")
    }

    // An empty string means "no message", which the isNotBlank check at the end uses to hide both
    // the text and its spacer.
    val message = remember {
        mutableStateOf("")
    }

    val clipboardManager = LocalClipboardManager.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Text(
            text = "FenneTec Recorder",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = "Activation de l'application",
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(modifier = Modifier.height(24.dp))

        Card(
            modifier = Modifier.fillMaxWidth()
        ) {

            Column(
                modifier = Modifier.padding(16.dp)
            ) {

                Text(text = "Clé initiale")

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = cleInitiale,
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Copies the displayed key as plain text, so the user can paste the exact value
                // elsewhere.
                Button(
                    onClick = {

                        clipboardManager.setText(
                            AnnotatedString(cleInitiale)
                        )

                        message.value = "Clé initiale copiée"
                    }
                ) {

                    Text("Copier")
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Input is uppercased on every keystroke, so typing "ab12" is stored and shown as "AB12".
        OutlinedTextField(
            value = commandNumber.value,
            onValueChange = {
                commandNumber.value = it.uppercase()
            },
            label = { Text("Numéro de commande") },
            placeholder = { Text("Ex : 12345") },
            supportingText = { Text("Indiqué dans votre confirmation de commande") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )

        Spacer(modifier = Modifier.height(12.dp))

        Button(

            onClick = {

                if (commandNumber.value.isBlank()) {

                    message.value =
                        "Veuillez saisir votre numéro de commande"

                } else {

                    val sujet =
                        "Demande d'activation FenneTec Recorder"

                    // The raw string's lines start at column zero, so trimIndent only drops the
                    // first and last blank lines; the order number is trimmed, so " AB12 " is
                    // written as "AB12".
                    val corps =
                        """
Bonjour,

Je souhaite activer FenneTec Recorder.

Numéro de commande :
${commandNumber.value.trim()}

Ma clé initiale :
$cleInitiale

Merci de m'envoyer ma clé d'activation.

Cordialement
""".trimIndent()

                    // ACTION_SENDTO with a bare mailto: URI lets only email apps handle the
                    // intent; the recipient, subject and body go in as extras.
                    val intent = Intent(
                        Intent.ACTION_SENDTO
                    )

                    intent.data =
                        Uri.parse("mailto:")

                    intent.putExtra(
                        Intent.EXTRA_EMAIL,
                        arrayOf(
                            "activation@example.com"
                        )
                    )

                    intent.putExtra(
                        Intent.EXTRA_SUBJECT,
                        sujet
                    )

                    intent.putExtra(
                        Intent.EXTRA_TEXT,
                        corps
                    )

                    // With no app able to handle the intent, startActivity throws instead of doing
                    // nothing, so the exception becomes a message and the screen keeps running.
                    try {

                        context.startActivity(
                            intent
                        )

                    } catch (e: ActivityNotFoundException) {

                        message.value =
                            "Aucune application de messagerie disponible"
                    }
                }

            },

            modifier = Modifier
                .fillMaxWidth()

        ) {

            Text(
                "Demander par email"
            )
        }

        Spacer(
            modifier = Modifier
                .height(24.dp)
        )

        // Uppercasing here and the Characters keyboard option both push input to capitals, so a
        // pasted lowercase key is converted as well.
        OutlinedTextField(

            value = activationKey.value,

            onValueChange = {

                activationKey.value =
                    it.uppercase()

            },

            label = {
                Text("Clé d'activation")
            },

            placeholder = {
                Text("Clé reçue par email")
            },

            singleLine = true,

            modifier = Modifier
                .fillMaxWidth(),

            keyboardOptions =
                KeyboardOptions(
                    capitalization =
                    KeyboardCapitalization.Characters
                )

        )

        Spacer(
            modifier = Modifier
                .height(16.dp)
        )

        Button(

            onClick = {

                if (
                    activationKey.value.isBlank()
                ) {

                    message.value =
                        "Saisissez la clé d'activation"

                } else if (

                    ActivationManager
                        .verifierCleActivation(

                            context,

                            activationKey.value

                        )

                ) {

                    // The message is set before the callback runs, so it is in place if the screen
                    // is still displayed afterwards.
                    message.value =
                        "Activation réussie"

                    onActivationValidee()

                } else {

                    message.value =
                        "Clé d'activation incorrecte"

                }

            },

            modifier = Modifier
                .fillMaxWidth()

        ) {

            Text(
                "Valider l'activation"
            )
        }

        // One shared slot shows the latest outcome of any of the three buttons, such as a copy
        // confirmation followed by a failed verification.
        if (
            message.value.isNotBlank()
        ) {

            Spacer(
                modifier = Modifier
                    .height(16.dp)
            )

            Text(
                text = message.value
            )
        }
    }
}
