/*
 * Drives the SecureMedia module through voice-note recording and playback, the incoming-call ring,
 * call audio routing and the call service. Each step is checked against the shadowed AudioManager,
 * Vibrator and SensorManager and against the MediaPlayers made during the test. Every such player
 * is collected, so checks can read the newest one or look for any that is ringing. The last test
 * shows stopAll ending a recording, a playing note, the ring, call audio and the service in one
 * call.
 */
package com.pellavio

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSensor

/** Voice notes, the ring, call audio and the call service; the decoder's durations are the test's. */
class SoundTest : HostTest() {
  private val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
  private val players = mutableListOf<MediaPlayer>()
  private val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
  private val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()

  /**
   * Every player reports a 4000 ms length, which is what audioStart answers. The earpiece and
   * speaker are the only communication devices, and the ring stream volume is set to 5 before any
   * test runs.
   */
  init {
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(4000, 0) }
    ShadowMediaPlayer.setCreateListener { p, _ -> players.add(p) }
    shadowOf(am).setAvailableCommunicationDevices(listOf(earpiece, speaker))
    am.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
  }

  private fun status() = call("SecureMedia.audioStatus").map()?.toHashMap()

  /**
   * A player counts as ringing only when it is started with the ringtone usage, so a voice note's
   * player never counts.
   */
  private fun ringing() = players.any { shadowOf(it).state == State.STARTED &&
    shadowOf(it).audioAttributes.usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE }

  @Test
  fun voiceNoteIsRecordedInMemoryAndNothingStays() {
    assertEquals("E_REC", call("SecureMedia.stopRecording").code)
    assertEquals(true, call("SecureMedia.startRecording", 60).value)
    assertEquals("E_BUSY", call("SecureMedia.startRecording", 60).code)
    Thread.sleep(300)
    val note = call("SecureMedia.stopRecording").map()
    val bytes = Base64.decode(note.getString("b64"), Base64.DEFAULT)
    assertTrue(bytes.size > 7 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xF1.toByte())
    // About 300 ms of recording is reported as 1 second.
    assertEquals(1, note.getInt("secs"))

    call("SecureMedia.startRecording", 60)
    run("SecureMedia.cancelRecording")
    assertEquals("E_REC", call("SecureMedia.stopRecording").code)
    // After a cancel there is no recording left to stop, and no .aac file from either note remains
    // in the cache directory.
    assertEquals(0, app.cacheDir.listFiles()!!.count { it.name.endsWith(".aac") })
  }

  @Test
  fun voiceNotePlaysPausesSeeksAndFollowsTheProximitySensor() {
    val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val prox = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
    shadowOf(sm).addSensor(prox)
    // A reading of 0 cm acts as near, and one at the 5 cm maximum range acts as far.
    fun reading(cm: Float) = shadowOf(sm).sendSensorEventToListeners(
      SensorEventBuilder.newBuilder().setSensor(prox).setValues(floatArrayOf(cm)).build())

    assertEquals(4000, call("SecureMedia.audioStart", Base64.encodeToString(ByteArray(64), Base64.NO_WRAP)).value)
    assertEquals(true, status()!!["playing"])
    run("SecureMedia.audioPause")
    assertEquals(false, status()!!["playing"])
    run("SecureMedia.audioSeek", 9000)
    idle()
    // A seek past the 4000 ms length leaves the position at 4000 once the looper has run.
    assertEquals(4000.0, status()!!["pos"])
    run("SecureMedia.audioSeek", 1500)
    run("SecureMedia.audioSetRate", 1.5)
    run("SecureMedia.audioResume")
    assertEquals(true, status()!!["playing"])

    // Near: playback moves to a new player with voice-communication usage, on the earpiece in
    // communication mode. It goes on from at least the 1500 ms seek point.
    reading(0f)
    idle()
    val voice = players.last()
    assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, shadowOf(voice).audioAttributes.usage)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(earpiece, am.communicationDevice)
    assertTrue(voice.currentPosition >= 1500)
    // Far: a media-usage player takes over again and the audio mode returns to normal.
    reading(5f)
    idle()
    assertEquals(AudioAttributes.USAGE_MEDIA, shadowOf(players.last()).audioAttributes.usage)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)

    run("SecureMedia.stopAudio")
    assertNull(status())
    assertEquals(State.END, shadowOf(players.last()).state)
  }

  @Test
  fun ringFollowsTheRingerMode() {
    run("SecureMedia.ringStart")
    idle()
    assertTrue(ringing())
    // The pattern waits 0 ms, vibrates 800 ms and pauses 900 ms, and repeat index 0 loops it from
    // the start until it is cancelled.
    assertEquals(listOf(0L, 800L, 900L), vibrator.pattern.toList())
    assertEquals(0, vibrator.repeat)
    run("SecureMedia.ringStop")
    assertTrue(!ringing() && vibrator.isCancelled)

    am.ringerMode = AudioManager.RINGER_MODE_SILENT
    // Old players are cleared so ringing() sees only what this second start makes. In silent mode
    // nothing rings or vibrates.
    players.clear()
    run("SecureMedia.ringStart")
    idle()
    assertTrue(!ringing() && !vibrator.isVibrating)
  }

  @Test
  fun callAudioRoutesAndRestores() {
    // With false the route goes to the earpiece. Switching the speaker on moves it to the speaker,
    // and stopping returns normal mode.
    run("SecureMedia.callAudioStart", false)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(earpiece, am.communicationDevice)
    run("SecureMedia.callAudioSpeaker", true)
    assertEquals(speaker, am.communicationDevice)
    run("SecureMedia.callAudioStop")
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }

  @Test
  fun callServiceShowsItsNoticeAndStopAllEndsEverything() {
    NotifyService.createChannels(app)
    run("SecureMedia.callServiceStart", "Ana", "En llamada", "llamadas")
    val started = shadowOf(app).nextStartedService
    val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1)
    val notice = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Ana", notice.extras.getCharSequence("android.title").toString())
    assertEquals("En llamada", notice.extras.getCharSequence("android.text").toString())
    assertEquals("llamadas", notice.channelId)

    call("SecureMedia.startRecording", 60)
    call("SecureMedia.audioStart", Base64.encodeToString(ByteArray(64), Base64.NO_WRAP))
    run("SecureMedia.ringStart")
    run("SecureMedia.callAudioStart", false)
    run("SecureMedia.stopAll")
    idle()
    assertEquals(CallService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    service.destroy()
    assertTrue(shadowOf(service.get()).isForegroundStopped)
    assertEquals("E_REC", call("SecureMedia.stopRecording").code)
    assertNull(status())
    assertTrue(!ringing() && vibrator.isCancelled)
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
  }
}
