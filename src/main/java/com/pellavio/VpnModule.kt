package com.pellavio

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Puente de la VPN hacia el panel React: configure / status / enable / ensure / disable.
 *
 *  - Pedir permiso de VPN muestra un diálogo del sistema, así que hace falta
 *    la Activity: se registra un listener y el resultado vuelve por
 *    onActivityResult.
 *  - Levantar el túnel se hace en un hilo aparte.
 */
class VpnModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val NAME = "SecureVpn"
        private const val REQ_VPN = 7461
    }

    private var permPromise: Promise? = null

    /** Counts the disables, so that a start or ensure overtaken by one takes its tunnel down again. */
    @Volatile private var disables = 0

    private val listener = object : BaseActivityEventListener() {
        override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQ_VPN) return
            // The pending promise is taken and cleared before it is settled, so a repeated result
            // with the same request code finds nothing and each promise settles only once.
            val p = permPromise ?: return
            permPromise = null
            if (resultCode == Activity.RESULT_OK) {
                startTunnel(p)
            } else {
                p.reject("permiso", "denied")
            }
        }
    }

    /**
     * The listener is registered once per module instance; every Activity result passes through it
     * and is filtered by request code.
     */
    init {
        reactContext.addActivityEventListener(listener)
    }

    override fun getName() = NAME

    @ReactMethod
    fun configure(json: String, promise: Promise) {
        try {
            ZyroVpn.configure(reactApplicationContext, json)
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("config", e.message ?: "config")
        }
    }

    @ReactMethod
    fun status(promise: Promise) {
        val ctx = reactApplicationContext
        val map = Arguments.createMap()
        map.putBoolean("configured", ZyroVpn.isConfigured(ctx))
        map.putBoolean("enabled", ZyroVpn.isEnabled(ctx))
        map.putBoolean("up", ZyroVpn.isUp(ctx))
        promise.resolve(map)
    }

    @ReactMethod
    fun enable(promise: Promise) {
        val ctx = reactApplicationContext
        if (!ZyroVpn.isConfigured(ctx)) {
            promise.reject("config", "config")
            return
        }
        val intent = ZyroVpn.permissionIntent(ctx)
        if (intent == null) {
            // Ya hay permiso concedido: se levanta directo.
            startTunnel(promise)
            return
        }
        val activity = reactApplicationContext.currentActivity
        if (activity == null) {
            promise.reject("permiso", "sin pantalla")
            return
        }
        // Only one permission request is tracked at a time, so an earlier caller still waiting is
        // rejected instead of being left unsettled when its slot is replaced.
        permPromise?.reject("permiso", "otra solicitud")
        permPromise = promise
        try {
            activity.startActivityForResult(intent, REQ_VPN)
        } catch (e: Exception) {
            // The slot is cleared so that a later result cannot settle a promise that has already
            // been rejected here.
            permPromise = null
            promise.reject("permiso", e.message ?: "permiso")
        }
    }

    private fun startTunnel(promise: Promise) {
        val ctx = reactApplicationContext
        val seen = disables
        Thread {
            val err = ZyroVpn.up(ctx)
            if (err == null) {
                // Enabled is stored only after a successful up, so ensure never tries to restore a
                // tunnel that never worked, and only if no disable came meanwhile.
                if (synchronized(this) { (disables == seen).also { if (it) ZyroVpn.setEnabled(ctx, true) } }) {
                    promise.resolve("up")
                } else {
                    ZyroVpn.down(ctx)
                    promise.resolve("off")
                }
            } else {
                promise.reject(err, err)
            }
        }.start()
    }

    @ReactMethod
    fun ensure(promise: Promise) {
        val ctx = reactApplicationContext
        // Off is a normal answer, not an error: it covers both never enabled and deliberately
        // disabled.
        if (!ZyroVpn.isEnabled(ctx)) {
            promise.resolve("off")
            return
        }
        // En un hilo: hace un sondeo de red que no debe ir en el hilo de UI.
        val seen = disables
        Thread {
            val err = ZyroVpn.up(ctx)
            if (err == null && disables != seen) {
                ZyroVpn.down(ctx)
                promise.resolve("off")
            } else if (err == null) promise.resolve("up") else promise.reject(err, err)
        }.start()
    }

    @ReactMethod
    fun disable(promise: Promise) {
        // Se recuerda el apagado, para que ensure no lo vuelva a levantar.
        val ctx = reactApplicationContext
        // The flag is written before the background thread starts, so an ensure arriving while the
        // tunnel goes down already sees it off.
        synchronized(this) {
            disables++
            ZyroVpn.setEnabled(ctx, false)
        }
        Thread {
            ZyroVpn.down(ctx)
            promise.resolve(true)
        }.start()
    }
}
