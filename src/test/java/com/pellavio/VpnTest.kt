package com.pellavio

import android.app.Activity
import com.pellavio.stubs.ShadowGoBackend
import com.wireguard.config.Config
import com.wireguard.crypto.KeyPair
import java.net.ServerSocket
import java.security.MessageDigest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowVpnService

class VpnTest : HostTest() {
  private val cert = HeldCertificate.Builder().commonName("alta").build()
  private val alta = MockWebServer()
  private val chat = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))

  private fun hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

  /**
   * The pin defaults to the lowercase hex SHA-256 of the served certificate's DER encoding, and
   * the server key is a fresh random public key.
   */
  private fun config(pin: String = hex(cert.certificate.encoded), chatPort: Int = chat.localPort) = JSONObject()
    .put("endpoint", "127.0.0.1:51820").put("serverKey", KeyPair().publicKey.toBase64())
    .put("altaUrl", alta.url("/").toString().removeSuffix("/")).put("altaPin", pin)
    .put("chatIp", "127.0.0.1").put("chatPort", chatPort).toString()

  private fun answer(code: Int, body: String) = alta.enqueue(MockResponse.Builder().code(code).body(body).build())

  private fun status() = call("SecureVpn.status").map().toHashMap()

  private fun backendConfig(): Config? {
    // Reads ZyroVpn's private backend field and returns the single Config that is up. It returns
    // null when none is up, or when more than one is.
    val backend = ZyroVpn::class.java.getDeclaredField("backend").apply { isAccessible = true }.get(ZyroVpn)
    return Shadow.extract<ShadowGoBackend>(backend).upConfigs().singleOrNull()
  }

  @Before
  fun serve() {
    alta.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory())
    alta.start()
    ZyroVpn.down(app)
  }

  @After
  fun close() {
    alta.close()
    chat.close()
    ShadowVpnService.reset()
  }

  @Test
  fun configureKeepsOnlyWholeConfigs() {
    assertEquals("config", call("SecureVpn.enable").code)
    // A config without altaPin is refused with "config" and leaves the module unconfigured, just
    // as enable is refused before any config.
    assertEquals("config", call("SecureVpn.configure", JSONObject(config()).apply { remove("altaPin") }.toString()).code)
    assertEquals(false, status()["configured"])
    assertEquals(true, call("SecureVpn.configure", config()).value)
    assertEquals(true, status()["configured"])
  }

  @Test
  fun grantedPermissionBringsTheTunnelUpUntilDisabled() {
    call("SecureVpn.configure", config())
    answer(200, """{"ip":"10.9.0.7"}""")
    val pending = host.call("SecureVpn", "enable", org.json.JSONArray())!!
    // Enable waits on the permission screen started with request code 7461. setPrepareResult(null)
    // then lets the OK result count as granted.
    assertEquals(7461, shadowOf(activity).nextStartedActivityForResult.requestCode)
    ShadowVpnService.setPrepareResult(null)
    host.onActivityResult(activity, 7461, Activity.RESULT_OK, null)
    assertEquals("up", pending.await(40).value)

    // The public key posted to alta as "k" must be the tunnel's own. The tunnel covers only this
    // app and reaches only the chat IP.
    val key = JSONObject(alta.takeRequest().body!!.utf8()).getString("k")
    val conf = backendConfig()!!
    assertEquals(key, conf.`interface`.keyPair.publicKey.toBase64())
    assertEquals("[10.9.0.7/32]", conf.`interface`.addresses.toString())
    assertEquals(setOf("com.pellavio"), conf.`interface`.includedApplications)
    assertEquals("[127.0.0.1/32]", conf.peers.single().allowedIps.toString())
    assertEquals(mapOf("configured" to true, "enabled" to true, "up" to true), status())

    // Ensure on a running tunnel answers "up" without asking alta again, so the request count
    // stays 1.
    assertEquals("up", call("SecureVpn.ensure").value)
    assertEquals(1, alta.requestCount)
    assertEquals(true, call("SecureVpn.disable").value)
    assertEquals(mapOf("configured" to true, "enabled" to false, "up" to false), status())
    assertEquals("off", call("SecureVpn.ensure").value)

    // A disable that comes while an enable's start still waits for the tunnel wins.
    val lock = ZyroVpn::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(ZyroVpn)!!
    // Both calls are issued while the test holds ZyroVpn's lock, so neither can go ahead before
    // the other has been made.
    val (started, stopped) = synchronized(lock) {
      host.call("SecureVpn", "enable", org.json.JSONArray())!! to host.call("SecureVpn", "disable", org.json.JSONArray())!!
    }
    assertEquals(true, stopped.await(40).value)
    assertEquals("off", started.await(40).value)
    assertEquals(mapOf("configured" to true, "enabled" to false, "up" to false), status())
  }

  @Test
  fun refusedPermissionRejects() {
    call("SecureVpn.configure", config())
    val pending = host.call("SecureVpn", "enable", org.json.JSONArray())!!
    host.onActivityResult(activity, 7461, Activity.RESULT_CANCELED, null)
    assertEquals("permiso", pending.await(5).code)
  }

  @Test
  fun addressServerFailuresRejectAlta() {
    ShadowVpnService.setPrepareResult(null)
    call("SecureVpn.configure", config(pin = "ab".repeat(32)))
    assertEquals("alta", call("SecureVpn.enable").code)
    assertEquals(0, alta.requestCount)
    call("SecureVpn.configure", config())
    answer(500, """{"ip":"10.9.0.7"}""")
    assertEquals("alta", call("SecureVpn.enable").code)
    answer(200, """{"ip":"192.168.0.7"}""")
    assertEquals("alta", call("SecureVpn.enable").code)
    assertEquals(null, backendConfig())
  }

  @Test
  fun silentChatLeavesTheTunnelDown() {
    ShadowVpnService.setPrepareResult(null)
    // The port comes from a socket that is closed at once, so nothing listens there. Two address
    // answers are queued, so up to two alta requests get one.
    val closed = ServerSocket(0).use { it.localPort }
    call("SecureVpn.configure", config(chatPort = closed))
    answer(200, """{"ip":"10.9.0.7"}""")
    answer(200, """{"ip":"10.9.0.8"}""")
    assertEquals("sin-respuesta", call("SecureVpn.enable").code)
    assertEquals(false, status()["up"])
  }
}
