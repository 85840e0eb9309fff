package com.pellavio

import android.app.Activity
import android.app.Application
import com.facebook.react.ExampleHost
import com.pellavio.example.Answer
import androidx.core.content.FileProvider
import com.google.firebase.FirebaseApp
import org.json.JSONArray
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app as React Native joins it: its modules, reached through the example's host. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  val app: Application = RuntimeEnvironment.getApplication()
  val host = ExampleHost(app)
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  init { host.onHostResume(activity) }

  /** The app starts anew for each test, in a process that keeps Firebase's apps and FileProvider's paths. */
  @After
  fun endProcess() {
    FirebaseApp.clearInstancesForTest()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  fun call(name: String, vararg args: Any?): Answer {
    val (module, method) = name.split(".")
    return host.call(module, method, JSONArray(args.toList()))?.await(40) ?: Answer()
  }

  /** For methods without a Promise. */
  fun run(name: String, vararg args: Any?) {
    val (module, method) = name.split(".")
    host.call(module, method, JSONArray(args.toList()))
  }

  fun nextActivity() = shadowOf(app).nextStartedActivity

  fun idle() = shadowOf(android.os.Looper.getMainLooper()).idle()

  /** Waits up to 20 s for something that the app does on another thread. */
  fun waitFor(what: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!what()) {
      check(System.currentTimeMillis() < end) { "waited in vain" }
      idle()
      Thread.sleep(20)
    }
  }
}
