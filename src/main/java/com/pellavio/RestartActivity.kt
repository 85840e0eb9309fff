package com.pellavio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Process
import androidx.core.content.IntentCompat

/**
 * Relaunches the app after an update (updateRestart). It runs in its own process: it ends the old
 * one by the "pid" extra, starts the "next" launch Intent and finishes.
 */
class RestartActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val pid = intent.getIntExtra("pid", 0)
    if (pid > 0) Process.killProcess(pid)
    IntentCompat.getParcelableExtra(intent, "next", Intent::class.java)?.let { startActivity(it) }
    finish()
  }
}
