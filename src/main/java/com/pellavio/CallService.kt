package com.pellavio

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.ServiceCompat

/**
 * Keeps a call going in the foreground: its notice shows the title and text that callServiceStart
 * passes, on the channel that it names. callServiceStop stops it and the notice goes.
 */
class CallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    NotifyService.createChannels(this)
    val notice = NotifyService.build(this, intent?.getStringExtra("channel") ?: NotifyService.CH_CALLS, intent?.getStringExtra("text"))
      .setContentTitle(intent?.getStringExtra("title"))
      .setOngoing(true)
      .build()
    startForeground(4104, notice)
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }
}
