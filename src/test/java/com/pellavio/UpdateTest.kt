/*
 * Tests over-the-air updates of the JavaScript bundle and of the APK, with each download served
 * once from a loopback MockWebServer. A downloaded bundle stays pending until the next start hands
 * it to React Native. It is kept only if updateConfirm follows; otherwise the start after that
 * drops it and marks its version bad. A wrong hash, size or version leaves nothing behind.
 * Installing the APK first asks for the unknown-sources permission, and a restart goes through
 * RestartActivity.
 */
package com.pellavio

import android.content.Intent
import android.provider.Settings
import com.facebook.react.ExampleHost
import java.io.File
import java.security.MessageDigest
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

class UpdateTest : HostTest() {
  private val bundle = "console.log('seven')".toByteArray()

  /**
   * Lowercase hex SHA-256 of the bytes, which the first test also passes in upper case.
   */
  private fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

  /** Serves [body] on loopback and calls the download with it. */
  private fun download(method: String, body: ByteArray, vararg args: Any) = MockWebServer().use { server ->
    server.start()
    server.enqueue(MockResponse.Builder().body(Buffer().write(body)).build())
    call(method, server.url("/u").toString(), *args)
  }

  private fun info() = call("SecureNative.updateInfo").map()

  /** What the app gives React Native at a start. */
  private fun start() = ExampleHost.bundleFile(app)

  @Test
  fun downloadedBundleRunsAtNextStartAndIsDroppedUnlessConfirmed() {
    // The upper-case hash still matches, and the last argument, 7, becomes the pending bundle
    // version.
    assertEquals(true, download("SecureNative.updateDownloadJs", bundle, sha(bundle).uppercase(), bundle.size, 7).value)
    assertEquals(7, info().getInt("pendingJs"))
    assertEquals(1, info().getInt("versionCode"))
    assertEquals("1.0", info().getString("versionName"))
    // The first start returns the downloaded file and makes 7 the running version.
    assertArrayEquals(bundle, File(start()!!).readBytes())
    assertEquals(7, info().getInt("jsVersion"))
    // Without updateConfirm, the next start gives no bundle, records 7 as bad and resets the
    // running version to 0.
    assertNull(start())
    assertEquals(7, info().getInt("badJs"))
    assertEquals(0, info().getInt("jsVersion"))
  }

  @Test
  fun confirmedBundleStays() {
    download("SecureNative.updateDownloadJs", bundle, sha(bundle), bundle.size, 7)
    start()
    run("SecureNative.updateConfirm")
    assertArrayEquals(bundle, File(start()!!).readBytes())
    assertEquals(7, info().getInt("jsVersion"))
  }

  @Test
  fun badDownloadsLeaveNothing() {
    for ((sha, size, version) in listOf(
      Triple("00".repeat(32), bundle.size, 7), // wrong hash
      Triple(sha(bundle), bundle.size + 1, 7), // fewer bytes than said
      Triple(sha(bundle), bundle.size - 1, 7), // more bytes than said
      Triple(sha(bundle), Ota.maxJs().toInt() + 1, 7),
      Triple(sha(bundle), bundle.size, 0),
    )) {
      // Each case must fail with E_UPDATE and leave no pending version and an empty update
      // directory.
      assertEquals("E_UPDATE", download("SecureNative.updateDownloadJs", bundle, sha, size, version).code)
      assertEquals(0, info().getInt("pendingJs"))
      assertEquals(0, Ota.dir(app).list()!!.size)
    }
  }

  @Test
  fun apkDownloadReportsProgressAndInstalls() {
    assertEquals("missing", call("SecureNative.updateInstallApk").message)
    val apk = ByteArray(400_000) { it.toByte() }
    assertEquals(true, download("SecureNative.updateDownloadApk", apk, sha(apk), apk.size).value)
    // Progress arrives as "zyroUpdateProgress <percent>" events. For 400,000 bytes there must be
    // more than one, each higher than the last, ending at 100.
    val pcts = host.events.map { it.removePrefix("zyroUpdateProgress ").toInt() }
    assertTrue(pcts.size > 1 && pcts.zipWithNext().all { (a, b) -> a < b } && pcts.last() == 100)

    // Without the install permission the call answers "permission" and opens the unknown-sources
    // settings. Once the permission is granted, it opens the APK through the file provider with
    // read access granted.
    assertEquals("permission", call("SecureNative.updateInstallApk").value)
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextActivity().action)
    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    assertEquals("started", call("SecureNative.updateInstallApk").value)
    val view = nextActivity()
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals("content://com.pellavio.fileprovider/update/update.apk", view.dataString)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun restartEndsThisProcessAndStartsTheApp() {
    ShadowProcess.setPid(4321)
    run("SecureNative.updateRestart")
    // The restart hands the current pid, here 4321, to RestartActivity. On create it kills that
    // process, starts MainActivity and finishes.
    val shim = nextActivity()
    assertEquals(RestartActivity::class.java.name, shim.component!!.className)
    assertEquals(4321, shim.getIntExtra("pid", 0))
    val restart = Robolectric.buildActivity(RestartActivity::class.java, shim).create().get()
    assertTrue(ShadowProcess.wasKilled(4321))
    assertEquals(MainActivity::class.java.name, shadowOf(restart).nextStartedActivity.component!!.className)
    assertTrue(restart.isFinishing)
  }
}
