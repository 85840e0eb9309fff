package com.pellavio

import android.content.Context

/**
 * Where NotifyService keeps its background connection: the chat server's url and the id and token
 * it presents there, in the app's private preferences. startNotify writes them, stopNotify clears
 * them, and a cleared config ends the service.
 */
object NotifyConfig {
  private const val PREFS = "zyro_notify"

  class Data(val url: String, val id: String, val token: String)

  private fun prefs(ctx: Context) =
    ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun write(ctx: Context, url: String, id: String, token: String) {
    prefs(ctx).edit().putString("url", url).putString("id", id).putString("token", token).apply()
  }

  fun clear(ctx: Context) {
    prefs(ctx).edit().clear().apply()
  }

  /** The stored config, or null when there is none. */
  fun read(ctx: Context): Data? {
    val p = prefs(ctx)
    val url = p.getString("url", null) ?: return null
    return Data(url, p.getString("id", null) ?: return null, p.getString("token", null) ?: return null)
  }
}
