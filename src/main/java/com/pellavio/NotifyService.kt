package com.pellavio

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

/**
 * Foreground service that waits for messages while the app is in the background. It shows the
 * fixed notice on "servicio" and keeps a connection to the chat server that NotifyConfig names:
 * each attempt POSTs {"id", "token"} and waits; a 200 answer carries the keys of a push message and
 * is handled like one, 204 or a read time-out asks again at once, and an error waits a few seconds.
 * The companion holds the app's three channels and its message and call notifications.
 */
class NotifyService : Service() {
  companion object {
    const val CH_SERVICE = "servicio"
    const val CH_CALLS = "llamadas"
    private const val CH_MESSAGES = "mensajes"
    private const val ID_SERVICE = 4101
    const val ID_MESSAGES = 4102
    private const val ID_CALL = 4103

    /** Creates the channels, or renames them in the current language when they exist. */
    fun createChannels(ctx: Context) {
      NotificationManagerCompat.from(ctx).createNotificationChannelsCompat(listOf(
        NotificationChannelCompat.Builder(CH_SERVICE, NotificationManagerCompat.IMPORTANCE_LOW)
          .setName(Lang.channelService(ctx)).setDescription(Lang.channelServiceDesc(ctx)).build(),
        NotificationChannelCompat.Builder(CH_CALLS, NotificationManagerCompat.IMPORTANCE_HIGH)
          .setName(Lang.channelCalls(ctx)).build(),
        NotificationChannelCompat.Builder(CH_MESSAGES, NotificationManagerCompat.IMPORTANCE_DEFAULT)
          .setName(Lang.channelMessages(ctx)).setDescription(Lang.channelMessagesDesc(ctx)).build(),
      ))
    }

    /** A notice on [channel] that opens the app when touched. */
    fun build(ctx: Context, channel: String, text: String?): NotificationCompat.Builder {
      val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
        PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      }
      return NotificationCompat.Builder(ctx, channel)
        .setSmallIcon(R.drawable.ic_stat_chat)
        .setContentTitle(ctx.getString(R.string.app_name))
        .setContentText(text)
        .setContentIntent(open)
    }

    fun postMessages(ctx: Context, n: Int) {
      createChannels(ctx)
      NotificationManagerCompat.from(ctx).notify(ID_MESSAGES,
        build(ctx, CH_MESSAGES, Lang.newMessages(ctx, n)).setAutoCancel(true).build())
    }

    fun postCall(ctx: Context) {
      createChannels(ctx)
      NotificationManagerCompat.from(ctx).notify(ID_CALL,
        build(ctx, CH_CALLS, Lang.incomingCall(ctx))
          .setCategory(NotificationCompat.CATEGORY_CALL)
          .setPriority(NotificationCompat.PRIORITY_HIGH)
          .setAutoCancel(true).build())
    }

    fun clearCall(ctx: Context) {
      NotificationManagerCompat.from(ctx).cancel(ID_CALL)
    }
  }

  @Volatile
  private var running = false
  private var worker: Thread? = null
  @Volatile
  private var current: HttpURLConnection? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    createChannels(this)
    startForeground(ID_SERVICE, build(this, CH_SERVICE, Lang.waiting(this)).setOngoing(true).build())
    if (NotifyConfig.read(this) == null) {
      stopSelf()
      return START_NOT_STICKY
    }
    if (worker?.isAlive != true) {
      running = true
      worker = Thread { watch() }.apply { start() }
    }
    return START_STICKY
  }

  override fun onDestroy() {
    running = false
    worker?.interrupt()
    current?.disconnect()
    super.onDestroy()
  }

  private fun watch() {
    while (running) {
      val cfg = NotifyConfig.read(this) ?: break
      try {
        // The tunnel carries the chat's traffic.
        ZyroVpn.ensureUp(this)
        ask(cfg)?.let { ZyroMessagingService.handle(applicationContext, it) }
      } catch (_: SocketTimeoutException) {
      } catch (_: Exception) {
        try { Thread.sleep(5000) } catch (_: InterruptedException) { break }
      }
    }
    if (running) stopSelf()
  }

  /** One request; the push message that the server answered, or null for none. */
  private fun ask(cfg: NotifyConfig.Data): RemoteMessage? {
    val con = URL(cfg.url).openConnection() as HttpURLConnection
    current = con
    try {
      con.connectTimeout = 10_000
      con.readTimeout = 60_000
      con.requestMethod = "POST"
      con.doOutput = true
      con.setRequestProperty("Content-Type", "application/json")
      con.outputStream.use {
        it.write(JSONObject().put("id", cfg.id).put("token", cfg.token).toString().toByteArray())
      }
      val code = con.responseCode
      if (code == 204) return null
      if (code != 200) throw IOException("HTTP $code")
      val body = JSONObject(con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
      val data = Bundle()
      for (k in body.keys()) data.putString(k, body.getString(k))
      return RemoteMessage(data)
    } finally {
      current = null
      con.disconnect()
    }
  }
}
