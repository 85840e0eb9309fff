/*
 * Exposes native Android features to React Native JavaScript as one module: PIN key derivation,
 * language, a foreground notify service, clipboard, push tokens, battery and notification
 * settings, and app updates. Each bridge method either answers through a Promise or returns
 * nothing. Slow work such as key derivation and downloads runs on a new Thread so the bridge
 * thread is not held. Notification methods pair NotifyConfig, which stores url, id and token, with
 * NotifyService. Update methods rely on Ota for the storage directory, size caps and version
 * state: a JS bundle or APK is downloaded first, then installed or followed by a restart.
 */
package com.pellavio

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.IOException
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class SecureNativeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  companion object {
    /**
     * JS looks the module up by this name, and SecureNativePackage uses the same constant to
     * register it.
     */
    const val NAME = "SecureNative"
  }

  override fun getName() = NAME

  @ReactMethod
  fun pbkdf2(pin: String, saltHex: String, iterations: Int, promise: Promise) {
    // Derivation cost grows with the iteration count, so it runs on its own thread instead of
    // blocking the bridge.
    Thread {
      try {
        // Reads two hex digits per byte, so "0aff" gives 0x0a and 0xff; a non-hex character throws
        // and ends in the reject branch.
        val salt = ByteArray(saltHex.length / 2) { saltHex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
        // Asks for 256 bits, so a successful call always yields 32 bytes, or 64 hex characters; an
        // empty salt or a non-positive iteration count makes the constructor throw, which rejects
        // the promise.
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Wipes the spec's internal copy of the PIN characters once the key bytes are obtained.
        spec.clearPassword()
        val hex = StringBuilder()
        // Masking with 0xff turns the signed byte into 0..255, so a byte of -1 prints as "ff" and
        // never as a negative number.
        for (b in bytes) hex.append(String.format("%02x", b.toInt() and 0xff))
        promise.resolve(hex.toString())
      } catch (e: Exception) {
        promise.reject("E_KDF", e.message ?: "kdf")
      }
    }.start()
  }

  @ReactMethod
  fun setLanguage(code: String) {
    // Lang.set runs first, so the channels created next are built after the new code is saved.
    Lang.set(reactApplicationContext, code)
    NotifyService.createChannels(reactApplicationContext)
  }

  @ReactMethod
  fun getLanguage(promise: Promise) = promise.resolve(Lang.saved(reactApplicationContext))

  @ReactMethod
  fun getDeviceLanguage(promise: Promise) = promise.resolve(
    Locale.getDefault().language
  )

  @ReactMethod
  fun startNotify(url: String, id: String, token: String, promise: Promise) {
    try {
      // The config is stored before the service is started, so it is already in place when the
      // service comes up.
      NotifyConfig.write(reactApplicationContext, url, id, token)
      // On Android 8 and later this starts the service as a foreground service.
      ContextCompat.startForegroundService(
        reactApplicationContext, Intent(reactApplicationContext, NotifyService::class.java)
      )
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("E_NOTIFY", e.message ?: "notify")
    }
  }

  @ReactMethod
  fun stopNotify() {
    // Clears the stored config, stops the service, then cancels the message notice, as
    // clearNotification does.
    NotifyConfig.clear(reactApplicationContext)
    reactApplicationContext.stopService(Intent(reactApplicationContext, NotifyService::class.java))
    NotificationManagerCompat.from(reactApplicationContext).cancel(NotifyService.ID_MESSAGES)
  }

  @ReactMethod
  fun clearNotification() {
    NotificationManagerCompat.from(reactApplicationContext).cancel(NotifyService.ID_MESSAGES)
  }

  @ReactMethod
  fun copyText(text: String, promise: Promise) {
    try {
      val cm = reactApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("Zyro", text))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("copy", e.message)
    }
  }

  @ReactMethod
  fun uninstall() {
    // The package URI points the system uninstall prompt at this app, and the user still has to
    // confirm there; NEW_TASK is needed because the start comes from an application context, not
    // an Activity.
    val i = Intent(Intent.ACTION_DELETE, Uri.parse("package:${reactApplicationContext.packageName}"))
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    reactApplicationContext.startActivity(i)
  }

  @ReactMethod
  fun openServiceChannelSettings() {
    // Creates the channels first so the "servicio" channel exists before its settings screen is
    // opened.
    NotifyService.createChannels(reactApplicationContext)
    val i = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
      .putExtra(Settings.EXTRA_CHANNEL_ID, NotifyService.CH_SERVICE)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      reactApplicationContext.startActivity(i)
    } catch (e: Exception) {
      // If the per-channel screen cannot be started, falls back to this app's general notification
      // settings.
      val fb = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, reactApplicationContext.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(fb)
    }
  }

  @ReactMethod
  fun getPushToken(promise: Promise) {
    try {
      val fm = FirebaseMessaging.getInstance()
      // Turns auto-init back on, undoing what disablePush sets, before asking for a token.
      fm.isAutoInitEnabled = true
      fm.getToken().addOnCompleteListener { t ->
        try {
          // Failures resolve null instead of rejecting, so JS always gets either a token string or
          // null.
          promise.resolve(if (t.isSuccessful) t.result else null)
        } catch (_: Exception) {
          promise.resolve(null)
        }
      }
    } catch (_: Throwable) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun disablePush(promise: Promise) {
    try {
      val fm = FirebaseMessaging.getInstance()
      fm.isAutoInitEnabled = false
      // Resolves true once deletion finishes, whether it succeeded or not; false is returned only
      // when the setup itself throws.
      fm.deleteToken().addOnCompleteListener { _ -> promise.resolve(true) }
    } catch (_: Throwable) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun isServiceNoticeHidden(promise: Promise) {
    try {
      NotifyService.createChannels(reactApplicationContext)
      val ch = NotificationManagerCompat.from(reactApplicationContext).getNotificationChannel(NotifyService.CH_SERVICE)
      // True only when the channel exists and its importance is IMPORTANCE_NONE, which means the
      // user turned it off.
      promise.resolve(ch != null && ch.importance == android.app.NotificationManager.IMPORTANCE_NONE)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun isBatteryExempt(promise: Promise) {
    val pm = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
    promise.resolve(pm.isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
  }

  @ReactMethod
  fun requestBatteryExemption() {
    val pkg = reactApplicationContext.packageName
    // Asks directly about this package; if that request screen cannot be started, the general
    // optimization settings list opens instead.
    val intent = try {
      Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg"))
    } catch (_: Exception) {
      Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
      reactApplicationContext.startActivity(intent)
    } catch (_: Exception) {
      val fb = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
      fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      reactApplicationContext.startActivity(fb)
    }
  }

  @ReactMethod
  fun updateInfo(promise: Promise) {
    try {
      // Any failure while collecting these values resolves null, so JS gets either the full map or
      // null.
      val m = Arguments.createMap()
      m.putInt("versionCode", Ota.versionCode(reactApplicationContext))
      m.putString("versionName", Ota.versionName(reactApplicationContext))
      m.putInt("jsVersion", Ota.runningVersion(reactApplicationContext))
      m.putInt("pendingJs", Ota.nextVersion(reactApplicationContext))
      m.putInt("badJs", Ota.badVersion(reactApplicationContext))
      promise.resolve(m)
    } catch (e: Exception) {
      promise.resolve(null)
    }
  }

  @ReactMethod
  fun updateDownloadJs(url: String, sha256: String, size: Int, version: Int, promise: Promise) {
    Thread {
      try {
        val cap = Ota.maxJs()
        val expected = size.toLong()
        // Checks the size against Ota.maxJs() and rejects versions of zero or below before
        // anything is downloaded; a size over the cap or a version of 0 both reject with the
        // message "size".
        if (expected > cap || version <= 0) throw IOException("size")
        val into = File(Ota.dir(reactApplicationContext), "next.bundle")
        // The download is passed the expected hash and byte count but no progress callback, and a
        // thrown error skips setNext, so a failed download never records a pending version.
        Ota.download(url, sha256, expected, into, null)
        Ota.setNext(reactApplicationContext, version)
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("E_UPDATE", e.message ?: "error")
      }
    }.start()
  }

  @ReactMethod
  fun updateDownloadApk(url: String, sha256: String, size: Int, promise: Promise) {
    Thread {
      try {
        val cap = Ota.maxApk()
        val expected = size.toLong()
        if (expected > cap) throw IOException("size")
        val into = File(Ota.dir(reactApplicationContext), "update.apk")
        // Forwards each reported percentage to JS as a device event.
        Ota.download(url, sha256, expected, into) { pct -> emitProgress(pct) }
        promise.resolve(true)
      } catch (e: Exception) {
        promise.reject("E_UPDATE", e.message ?: "error")
      }
    }.start()
  }

  /**
   * Any failure while emitting is swallowed, so a progress event that cannot be sent never aborts
   * the download.
   */
  private fun emitProgress(pct: Int) {
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit("zyroUpdateProgress", pct)
    } catch (_: Exception) {
    }
  }

  @ReactMethod
  fun updateInstallApk(promise: Promise) {
    try {
      val f = File(Ota.dir(reactApplicationContext), "update.apk")
      // Rejects with "missing" when updateDownloadApk has not left a file in place.
      if (!f.isFile) {
        promise.reject("E_UPDATE", "missing")
        return
      }
      // On Android 8 and later, installing requires the user to allow this app as an install
      // source; the method opens that settings page and resolves "permission" instead of starting
      // the install.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
          !reactApplicationContext.packageManager.canRequestPackageInstalls()) {
        val i = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${reactApplicationContext.packageName}"))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        reactApplicationContext.startActivity(i)
        promise.resolve("permission")
        return
      }
      // The authority must match this package's FileProvider; the read grant lets the installer
      // open the content URI.
      val uri = FileProvider.getUriForFile(reactApplicationContext, "${reactApplicationContext.packageName}.fileprovider", f)
      val i = Intent(Intent.ACTION_VIEW)
      i.setDataAndType(uri, "application/vnd.android.package-archive")
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      reactApplicationContext.startActivity(i)
      promise.resolve("started")
    } catch (e: Exception) {
      promise.reject("E_UPDATE", e.message ?: "error")
    }
  }

  @ReactMethod
  fun updateConfirm() { Ota.confirm(reactApplicationContext) }

  // Relaunches the app through RestartActivity, passing the launch intent and the current pid.
  @ReactMethod
  fun updateRestart() {
    val base = reactApplicationContext.packageManager
      .getLaunchIntentForPackage(reactApplicationContext.packageName) ?: return
    // CLEAR_TASK makes the relaunch replace the existing task and not stack on top of it.
    base.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    val shim = Intent(reactApplicationContext, RestartActivity::class.java)
    shim.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    shim.putExtra("next", base)
    shim.putExtra("pid", android.os.Process.myPid())
    reactApplicationContext.startActivity(shim)
  }
}
