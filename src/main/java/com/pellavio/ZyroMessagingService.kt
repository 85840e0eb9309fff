package com.pellavio

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Empuje del servidor. Tres tipos de datos, nada más:
 *
 *  - wake:     hay mensajes sin leer; "n" trae el total (1 si falta o no es
 *              un número).
 *  - call:     llamada entrante.
 *  - call_end: la llamada dejó de sonar.
 */
class ZyroMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) = handle(applicationContext, message)

    override fun onNewToken(token: String) {
        // No se hace nada con el token.
    }

    companion object {
        /** Also handles the answers of NotifyService's connection, which carry the same keys. */
        fun handle(applicationContext: Context, message: RemoteMessage) {
            // Any other value of "t", or a missing one, is ignored.
            when (message.data["t"]) {
                "wake" -> {
                    // For example, "3" gives 3, while "x" or a missing value gives 1.
                    val n = message.data["n"]?.toIntOrNull() ?: 1
                    NotifyService.postMessages(applicationContext, n)
                }
                "call_end" -> NotifyService.clearCall(applicationContext)
                "call" -> NotifyService.postCall(applicationContext)
            }
        }
    }
}
