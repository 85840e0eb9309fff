package com.pellavio

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * App updates: the folder they are downloaded into, their size caps, the checked download, and the
 * state of the JS bundle. A downloaded next.bundle waits as the pending version; the next start
 * (bundleFile) runs it unconfirmed, and a version that is still unconfirmed at the start after
 * that is recorded as bad and the built-in bundle is used again.
 */
object Ota {
  private const val PREFS = "zyro_ota"

  private fun prefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  /** Private to the app, under filesDir; res/xml/file_paths shares it through the FileProvider. */
  fun dir(ctx: Context): File = File(ctx.filesDir, "update").apply { mkdirs() }

  /** 20 MB: a JS bundle is a few MB. */
  fun maxJs(): Long = 20L * 1024 * 1024

  /** 100 MB: the largest APK that Google Play takes. */
  fun maxApk(): Long = 100L * 1024 * 1024

  /**
   * Downloads [url] into a temporary file beside [into], and replaces [into] only when exactly
   * [expected] bytes arrived and their SHA-256 is [sha256]; throws an IOException otherwise.
   * [progress] gets the whole percentage each time it changes.
   */
  fun download(url: String, sha256: String, expected: Long, into: File, progress: ((Int) -> Unit)?) {
    val tmp = File(into.parentFile, into.name + ".part")
    try {
      val con = URL(url).openConnection() as HttpURLConnection
      con.connectTimeout = 15_000
      con.readTimeout = 30_000
      if (con.responseCode != 200) throw IOException("HTTP ${con.responseCode}")
      val md = MessageDigest.getInstance("SHA-256")
      var got = 0L
      var last = -1
      con.inputStream.use { input ->
        FileOutputStream(tmp).use { out ->
          val buf = ByteArray(65536)
          while (true) {
            val n = input.read(buf)
            if (n < 0) break
            got += n
            if (got > expected) throw IOException("size")
            md.update(buf, 0, n)
            out.write(buf, 0, n)
            val pct = (got * 100 / expected).toInt()
            if (pct != last) {
              last = pct
              progress?.invoke(pct)
            }
          }
        }
      }
      if (got != expected) throw IOException("size")
      val hex = md.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
      if (!hex.equals(sha256, ignoreCase = true)) throw IOException("sha256")
      if (!tmp.renameTo(into)) throw IOException("rename")
    } finally {
      tmp.delete()
    }
  }

  fun versionCode(ctx: Context): Int =
    PackageInfoCompat.getLongVersionCode(ctx.packageManager.getPackageInfo(ctx.packageName, 0)).toInt()

  fun versionName(ctx: Context): String? =
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName

  /** Records the downloaded next.bundle as version [v], to be run at the next start. */
  fun setNext(ctx: Context, v: Int) {
    prefs(ctx).edit().putInt("next", v).commit()
  }

  fun nextVersion(ctx: Context): Int = prefs(ctx).getInt("next", 0)

  /** 0 is the bundle built into the app. */
  fun runningVersion(ctx: Context): Int = prefs(ctx).getInt("running", 0)

  fun badVersion(ctx: Context): Int = prefs(ctx).getInt("bad", 0)

  /** The running version works: it stays at the next starts. */
  fun confirm(ctx: Context) {
    prefs(ctx).edit().putBoolean("confirmed", true).commit()
  }

  /** At start: the bundle file to load, or null for the built-in one. */
  fun bundleFile(ctx: Context): String? {
    val p = prefs(ctx)
    val edit = p.edit()
    val dir = dir(ctx)
    val current = File(dir, "current.bundle")
    val next = File(dir, "next.bundle")
    var running = p.getInt("running", 0)
    var bad = p.getInt("bad", 0)
    if (running != 0 && !p.getBoolean("confirmed", false)) {
      bad = running
      running = 0
      current.delete()
      edit.putInt("bad", bad).putInt("running", 0)
    }
    val pending = p.getInt("next", 0)
    if (pending != 0 && pending != bad && next.isFile && next.renameTo(current)) {
      running = pending
      edit.putInt("running", running).putBoolean("confirmed", false)
    }
    next.delete()
    edit.putInt("next", 0).commit()
    return if (running != 0 && current.isFile) current.absolutePath else null
  }
}
