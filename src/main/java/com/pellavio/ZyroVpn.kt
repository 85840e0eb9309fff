package com.pellavio

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * Túnel WireGuard propio hacia el servidor del chat. Cada celular pide su
 * dirección (10.9.x.x) con su propia llave.
 *
 * Tres pasos, en este orden:
 *  1. generar la llave y pedir la dirección,
 *  2. levantar el túnel,
 *  3. verificar con una conexión que de verdad pasa.
 */
object ZyroVpn {

    private const val PREFS = "zyro_vpn"
    private var backend: GoBackend? = null

    // Único túnel que maneja GoBackend.
    private val tunnel = object : Tunnel {
        override fun getName() = "zyro"
        override fun onStateChange(newState: Tunnel.State) {}
    }

    /**
     * One lock covers backend creation, up and down, so two threads never change the single tunnel
     * at the same time.
     */
    private val lock = Any()

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun configure(ctx: Context, json: String) {
        val c = JSONObject(json)
        // getString throws on any missing key, so configure stores nothing unless all of them are
        // present; only chatPort defaults, to 9443.
        prefs(ctx).edit()
            .putString("endpoint", c.getString("endpoint"))     // host:port UDP
            .putString("serverKey", c.getString("serverKey"))   // llave pública, base64
            .putString("altaUrl", c.getString("altaUrl"))       // https://alta...
            .putString("altaPin", c.getString("altaPin"))       // sha256 del certificado
            .putString("chatIp", c.getString("chatIp"))
            .putInt("chatPort", c.optInt("chatPort", 9443))
            .apply()
    }

    /**
     * serverKey alone decides whether the configuration counts as present.
     */
    fun isConfigured(ctx: Context): Boolean =
        prefs(ctx).getString("serverKey", null) != null

    fun isEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("enabled", false)

    fun setEnabled(ctx: Context, on: Boolean) {
        prefs(ctx).edit().putBoolean("enabled", on).apply()
    }

    // El permiso de VPN lo muestra el sistema y solo se puede pedir desde una
    // Activity, así que ese paso se hace del lado del módulo, no acá.
    fun permissionIntent(ctx: Context): Intent? =
        VpnService.prepare(ctx.applicationContext)

    private fun goBackend(ctx: Context): GoBackend {
        synchronized(lock) {
            var b = backend
            if (b == null) {
                // It is built from the application context so that it never holds a reference to
                // an Activity.
                b = GoBackend(ctx.applicationContext)
                backend = b
            }
            return b
        }
    }

    /**
     * This never creates the backend: before the first up it is null and the answer is false.
     */
    fun isUp(ctx: Context): Boolean = try {
        backend?.getState(tunnel) == Tunnel.State.UP
    } catch (_: Exception) {
        false
    }

    /**
     * Levanta el túnel. Devuelve null si quedó arriba y de verdad llega al
     * servidor, o el código de error.
     */
    fun up(ctx: Context): String? = synchronized(lock) { upLocked(ctx.applicationContext) }

    private fun upLocked(c: Context): String? {
        val p = prefs(c)
        val endpoint = p.getString("endpoint", null)
        val serverKey = p.getString("serverKey", null)
        val chatIp = p.getString("chatIp", null)
        if (endpoint == null || serverKey == null || chatIp == null) return "config"

        // prepare returns an Intent while permission is still missing; without permission the
        // tunnel cannot start.
        if (permissionIntent(c) != null) return "permiso"

        val port = p.getInt("chatPort", 9443)

        // Ya está arriba y el chat responde: no hay nada que hacer, no se
        // vuelve a pedir dirección ni a tocar el túnel.
        if (isUp(c) && probe(chatIp, port, 3000)) return null

        // Lo que pide el túnel se recuerda. Sin esto, cada apertura generaría
        // una llave nueva y habría que volver a pedir dirección cada vez.
        var priv = p.getString("priv", null)
        var pub = p.getString("pub", null)
        if (priv == null || pub == null) {
            val kp = KeyPair()
            priv = kp.privateKey.toBase64()
            pub = kp.publicKey.toBase64()
            // The removed "ip" was enrolled for the old public key, so it is dropped in the same
            // edit as the new key pair.
            p.edit().putString("priv", priv).putString("pub", pub).remove("ip").apply()
        }

        var lastError = "tunel"
        // There are at most two passes. Each failure forgets the address, so the second pass
        // enrolls again with the same key.
        for (attempt in 0..1) {
            var ip = p.getString("ip", null)
            if (ip == null) {
                ip = enroll(p, pub!!) ?: return "alta"
                p.edit().putString("ip", ip).apply()
            }
            val err = bringUp(c, priv!!, ip, endpoint, serverKey, chatIp)
            if (err != null) {
                // Falló el túnel: se olvida la dirección y se reintenta una
                // vez con una nueva.
                if (err == "permiso") return err
                p.edit().remove("ip").apply()
                lastError = err
                continue
            }
            // A new tunnel gets up to 10 s to reach the chat, while the check for one already up
            // gets 3 s.
            if (probe(chatIp, port, 10_000)) return null
            // Quedó "arriba" pero no pasa nada: se baja y se olvida la dirección.
            try { goBackend(c).setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
            p.edit().remove("ip").apply()
            lastError = "sin-respuesta"
        }
        // After two failed passes this holds the second failure, "tunel" or "sin-respuesta".
        return lastError
    }

    private fun bringUp(
        c: Context, priv: String, ip: String, endpoint: String, serverKey: String, chatIp: String,
    ): String? {
        // Address and AllowedIPs are single hosts (/32), so only traffic to chatIp goes through
        // the tunnel. The 25 s keepalive keeps the UDP path open while the link is idle.
        val conf = (
            "[Interface]\n" +
            "PrivateKey = $priv\n" +
            "Address = $ip/32\n" +
            // Solo tiene que pasar el tráfico del chat; el resto del celular
            // sigue por su red.
            "IncludedApplications = ${c.packageName}\n\n" +
            "[Peer]\n" +
            "PublicKey = $serverKey\n" +
            "Endpoint = $endpoint\n" +
            "AllowedIPs = $chatIp/32\n" +
            "PersistentKeepalive = 25\n"
        ).toByteArray(Charsets.UTF_8)
        return try {
            goBackend(c).setState(tunnel, Tunnel.State.UP, Config.parse(ByteArrayInputStream(conf)))
            null
        } catch (e: Exception) {
            // The message and the class name are joined so the check below can match either one; a
            // null message becomes empty.
            val m = (e.message ?: "") + " " + e.javaClass.simpleName
            // The match ignores case, and any text containing "authorized" counts, including "not
            // authorized".
            if (m.contains("VPN_NOT_AUTHORIZED", true) || m.contains("authorized", true)) "permiso"
            else "tunel"
        }
    }

    fun down(ctx: Context) {
        synchronized(lock) {
            try { backend?.setState(tunnel, Tunnel.State.DOWN, null) } catch (_: Exception) {}
        }
    }

    /**
     * Devuelve true si el usuario lo apagó a propósito o si el túnel quedó arriba.
     */
    fun ensureUp(ctx: Context): Boolean {
        // A deliberate off counts as success, so callers don't treat it as a failure.
        if (!isEnabled(ctx)) return true
        return up(ctx) == null
    }

    /**
     * Intenta conectar al servidor por el túnel, reintentando hasta agotar
     * el plazo.
     */
    private fun probe(host: String, port: Int, totalMs: Int): Boolean {
        // With instant failures and totalMs 3000, attempts run at about 0, 0.7, 1.4, 2.1, 2.8 and
        // 3.5 s. Each connect can also wait up to 3 s, so the deadline can be overrun.
        val deadline = System.currentTimeMillis() + totalMs
        while (true) {
            try {
                Socket().use { it.connect(InetSocketAddress(host, port), 3000) }
                return true
            } catch (_: Exception) {
                if (System.currentTimeMillis() >= deadline) return false
                // An interruption ends the probe as a failure.
                try { Thread.sleep(700) } catch (_: InterruptedException) { return false }
            }
        }
    }

    /**
     * Pide dirección al servidor: manda la llave pública por POST a
     * altaUrl/alta, dentro de TLS con el certificado fijado por su huella
     * SHA-256, y devuelve la dirección 10.9.x.x que responde, o null.
     */
    private fun enroll(p: SharedPreferences, pubB64: String): String? {
        return try {
            // Colons and case are removed first, so "AB:CD:..." works. A SHA-256 digest in hex is
            // 64 characters.
            val pin = (p.getString("altaPin", "") ?: "")
                .replace(":", "").lowercase()
            val base = p.getString("altaUrl", null) ?: return null
            if (pin.length != 64) return null
            val tm = object : X509TrustManager {
                override fun checkClientTrusted(c: Array<out X509Certificate>?, a: String?) =
                    throw CertificateException("no")
                override fun checkServerTrusted(c: Array<out X509Certificate>?, a: String?) {
                    val d = MessageDigest.getInstance("SHA-256").digest(c!![0].encoded)
                    // Each byte becomes two lowercase hex digits, the same form as the normalized
                    // pin.
                    val got = d.joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    if (got != pin) throw CertificateException("huella distinta")
                }
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            }
            val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(tm), null) }
            // Solo un POST que manda la llave pública y recibe una dirección.
            val con = URL("$base/alta").openConnection() as HttpsURLConnection
            con.sslSocketFactory = ssl.socketFactory
            con.hostnameVerifier = HostnameVerifier { _, _ -> true }
            con.connectTimeout = 8000
            con.readTimeout = 8000
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use {
                it.write(JSONObject().put("k", pubB64).toString().toByteArray())
            }
            // Any status other than 200 means no address.
            if (con.responseCode != 200) return null
            val body = con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            JSONObject(body).optString("ip", "").let {
                // A missing "ip", or anything not shaped like 10.9.N.N, gives null.
                if (it.matches(Regex("10\\.9\\.\\d{1,3}\\.\\d{1,3}"))) it else null
            }
        } catch (_: Exception) {
            // Every failure here, including a pin mismatch or a timeout, becomes null, and
            // upLocked reports that as "alta".
            null
        }
    }
}
