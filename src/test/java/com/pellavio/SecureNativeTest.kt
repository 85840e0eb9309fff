/*
 * Checks the SecureNative module's calls one group at a time: key derivation, language, clipboard,
 * uninstall, battery exemption and the push token. Each test reads either the answer's value or
 * its error code, and uses the Robolectric shadows to change system state between calls.
 */
package com.pellavio

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SecureNativeTest : HostTest() {
  @Test
  fun pbkdf2DerivesTheKeyAndRejectsABadSalt() {
    // Password "1234", hex salt "00ff10" and 1000 rounds must give exactly this lowercase hex key.
    // A salt that is not hex, such as "zz", fails with E_KDF instead.
    assertEquals("74879754efd392fab99626011b4fb7e8e183514863f64409eac05b4c1a517780",
      call("SecureNative.pbkdf2", "1234", "00ff10", 1000).value)
    assertEquals("E_KDF", call("SecureNative.pbkdf2", "1234", "zz", 1000).code)
  }

  @Test
  fun languageIsKeptOnlyWhenSupported() {
    run("SecureNative.setLanguage", "de")
    // "xx" is not a supported language, so it is dropped and the earlier "de" stays.
    run("SecureNative.setLanguage", "xx")
    assertEquals("de", call("SecureNative.getLanguage").value)
    // The device language follows the JVM default locale, so France gives "fr".
    Locale.setDefault(Locale.FRANCE)
    assertEquals("fr", call("SecureNative.getDeviceLanguage").value)
  }

  @Test
  fun clipboardUninstallAndBattery() {
    call("SecureNative.copyText", "hola")
    val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    assertEquals("hola", cm.primaryClip!!.getItemAt(0).text)

    run("SecureNative.uninstall")
    val delete = nextActivity()
    assertEquals(Intent.ACTION_DELETE, delete.action)
    assertEquals("package:com.pellavio", delete.dataString)

    assertEquals(false, call("SecureNative.isBatteryExempt").value)
    shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
      .setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call("SecureNative.isBatteryExempt").value)
    run("SecureNative.requestBatteryExemption")
    val ask = nextActivity()
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.action)
    assertEquals("package:com.pellavio", ask.dataString)
  }

  @Test
  fun pushTokenIsKeptUntilDisabled() {
    val first = call("SecureNative.getPushToken").value as String
    assertEquals(first, call("SecureNative.getPushToken").value)
    assertEquals(true, call("SecureNative.disablePush").value)
    assertTrue(!com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled)
    val second = call("SecureNative.getPushToken").value as String
    assertNotEquals(first, second)
    assertTrue(com.google.firebase.messaging.FirebaseMessaging.getInstance().isAutoInitEnabled)
  }
}
