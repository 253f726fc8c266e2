/*
 * Lists the device's audio inputs through AudioManager and builds display labels for them.
 * obtenirEntreesAudio turns each input device into an EntreeAudio carrying its id, label and type.
 * obtenirDeviceAudio later looks an input up again by that id and returns null once no connected
 * input has it.
 */
package fr.fennetec.recorder

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

fun obtenirEntreesAudio(context: Context): List<EntreeAudio> {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager
        .getDevices(AudioManager.GET_DEVICES_INPUTS)
        .map {
            EntreeAudio(
                id = it.id,
                nom = nomEntreeAudio(it),
                type = it.type
            )
        }
}

fun obtenirDeviceAudio(context: Context, idEntreeAudio: Int): AudioDeviceInfo? {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager
        .getDevices(AudioManager.GET_DEVICES_INPUTS)
        .firstOrNull { it.id == idEntreeAudio }
}

fun nomEntreeAudio(device: AudioDeviceInfo): String {
    // Known input types get a fixed French label; any other type falls back to a generic one.
    val type = when (device.type) {
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "Micro casque / Jack"

        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "Micro Bluetooth"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "Micro Bluetooth LE"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "Casque USB"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "Micro USB"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "Micro du téléphone"
        else -> "Entrée audio"
    }

    val nomProduit = device.productName
        ?.toString()
        ?.trim()
        .orEmpty()

    // The product name is appended unless it is blank or equals the type label ignoring case, e.g.
    // a USB device named "Mic X" becomes "Micro USB - Mic X".
    return if (nomProduit.isBlank() || nomProduit.equals(type, ignoreCase = true)) {
        type
    } else {
        "$type - $nomProduit"
    }
}
