/*
 * Tests the notice path. They cover NotifyService's long poll against a mock chat server, push
 * messages that become message and call notifications, plural texts in each language, and channel
 * names with the user's choice to hide the service notice. Each test drives the app through
 * SecureNative and SecureMedia calls on the host. It then reads the posted notifications by id:
 * 4102 for messages and 4103 for a call.
 */
package com.pellavio

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.TimeUnit
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotifyTest : HostTest() {
  private val nm = app.getSystemService(NotificationManager::class.java)!!

  /**
   * Null when no notification with that id is posted, so assertNull checks that a notice was
   * cancelled.
   */
  private fun text(id: Int) = shadowOf(nm).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

  private fun answer(server: MockWebServer, json: String) =
    server.enqueue(MockResponse.Builder().body(json).build())

  @Test
  fun watchShowsWhatTheChatServerAnswersUntilStopped() {
    run("SecureNative.setLanguage", "en")
    MockWebServer().use { server ->
      server.start()
      // Queued before the service starts so the first POST gets it; n is a string because ask
      // copies each key with getString.
      answer(server, """{"t":"wake","n":"3"}""")
      assertEquals(true, call("SecureNative.startNotify", server.url("/notify").toString(), "u1", "k1").value)
      val started = shadowOf(app).nextStartedService
      assertEquals(NotifyService::class.java.name, started.component!!.className)
      // Robolectric only records the started service, so the test builds it from that Intent and
      // starts it.
      val service = Robolectric.buildService(NotifyService::class.java, started).create().startCommand(0, 1)
      val notice = shadowOf(service.get()).lastForegroundNotification
      assertEquals("Waiting for messages", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
      assertEquals("servicio", notice.channelId)

      // Blocks up to 20 s for the worker's first POST.
      val request = JSONObject(server.takeRequest(20, TimeUnit.SECONDS)!!.body!!.utf8())
      assertEquals("u1", request.getString("id"))
      assertEquals("k1", request.getString("token"))
      // The worker thread handles each answer, so the test polls until the notice appears.
      waitFor { text(4102) == "You have 3 new messages" }
      assertEquals(R.drawable.ic_stat_chat, shadowOf(nm).getNotification(4102).smallIcon.resId)
      answer(server, """{"t":"call"}""")
      waitFor { text(4103) == "Incoming call" }
      answer(server, """{"t":"call_end"}""")
      waitFor { text(4103) == null }
      run("SecureNative.clearNotification")
      assertNull(text(4102))

      // Three requests were answered; the fourth is the poll left waiting on the empty queue.
      waitFor { server.requestCount == 4 }
      run("SecureNative.stopNotify")
      assertEquals(NotifyService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
      assertNull(NotifyConfig.read(app))
      // destroy clears running, interrupts the worker and disconnects the waiting request. A 204
      // queued afterwards then gets no fifth request within 500 ms.
      service.destroy()
      server.enqueue(MockResponse.Builder().code(204).build())
      Thread.sleep(500)
      assertEquals(4, server.requestCount)
    }
  }

  @Test
  fun serviceWithoutConfigStopsItself() {
    // With nothing in NotifyConfig, startCommand stops the service right after it goes to the
    // foreground.
    val service = Robolectric.buildService(NotifyService::class.java).create().startCommand(0, 1)
    assertEquals(true, shadowOf(service.get()).isStoppedBySelf)
  }

  @Test
  fun pushMessagesBecomeNotifications() {
    run("SecureNative.setLanguage", "en")
    val push = Robolectric.buildService(ZyroMessagingService::class.java).create().get()
    fun send(vararg data: Pair<String, String>) =
      push.onMessageReceived(RemoteMessage.Builder("chat").setData(mapOf(*data)).build())
    send("t" to "wake", "n" to "5")
    assertEquals("You have 5 new messages", text(4102))
    // An n that isn't a number, or a missing n, counts as one message.
    send("t" to "wake", "n" to "x")
    assertEquals("You have 1 new message", text(4102))
    nm.cancelAll()
    send("t" to "wake")
    assertEquals("You have 1 new message", text(4102))
    nm.cancelAll()
    // An unknown type posts nothing at all.
    send("t" to "other")
    assertEquals(0, shadowOf(nm).size())
    send("t" to "call")
    assertEquals("Incoming call", text(4103))
    send("t" to "call_end")
    assertNull(text(4103))
    send("t" to "call")
    // Starting the ringing clears the call notice.
    run("SecureMedia.ringStart")
    assertNull(text(4103))
  }

  @Test
  fun messageCountsFollowEachLanguagesPlurals() {
    // The numbers sit on each language's plural boundaries, such as 11 against 21 in Russian and
    // 12 against 22 in Polish.
    val expected = mapOf(
      "pl" to listOf(1 to "Masz 1 nową wiadomość", 3 to "Masz 3 nowe wiadomości", 12 to "Masz 12 nowych wiadomości", 22 to "Masz 22 nowe wiadomości"),
      "ru" to listOf(21 to "У тебя 21 новое сообщение", 11 to "У тебя 11 новых сообщений", 23 to "У тебя 23 новых сообщения", 0 to "У тебя 0 новых сообщений"),
      "uk" to listOf(1 to "У тебе 1 нове повідомлення", 4 to "У тебе 4 нові повідомлення", 14 to "У тебе 14 нових повідомлень"),
      "ar" to listOf(1 to "لديك رسالة جديدة", 2 to "لديك رسالتان جديدتان", 5 to "لديك 5 رسائل جديدة", 11 to "لديك 11 رسالة جديدة"),
      "es" to listOf(1 to "Tenés 1 mensaje nuevo", 2 to "Tenés 2 mensajes nuevos"),
    )
    for ((lang, cases) in expected) {
      run("SecureNative.setLanguage", lang)
      for ((n, text) in cases) assertEquals(text, Lang.newMessages(app, n))
    }
  }

  @Test
  fun channelsFollowTheLanguageAndTheUsersChoice() {
    // setLanguage renames the existing channels, so their names follow the language.
    run("SecureNative.setLanguage", "fr")
    assertEquals("Connexion en arrière-plan", nm.getNotificationChannel("servicio").name)
    assertEquals("Appels", nm.getNotificationChannel("llamadas").name)
    assertEquals("Nouveaux messages", nm.getNotificationChannel("mensajes").name)
    assertEquals(false, call("SecureNative.isServiceNoticeHidden").value)
    // A channel set to no importance is how the user hides the fixed notice, and
    // isServiceNoticeHidden then reports true.
    nm.getNotificationChannel("servicio").importance = NotificationManager.IMPORTANCE_NONE
    assertEquals(true, call("SecureNative.isServiceNoticeHidden").value)
    run("SecureNative.openServiceChannelSettings")
    val screen = nextActivity()
    assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, screen.action)
    assertEquals("servicio", screen.getStringExtra(Settings.EXTRA_CHANNEL_ID))
  }
}
