/*
 * The example: plays the JavaScript side of the app. Under Robolectric, on the app's own
 * MainApplication, it calls the methods listed one a line in the file named by -Dcalls
 * ("Module.method" and a JSON array of arguments; lines starting with # are skipped) and prints
 * each answer and each device event. Run it as the README says.
 */
package com.pellavio.example;

import android.app.Activity;
import com.facebook.react.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JsExample {
  @Test
  public void run() throws Exception {
    ExampleHost host = new ExampleHost(RuntimeEnvironment.getApplication());
    host.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      int space = line.indexOf(' ');
      String[] name = (space < 0 ? line : line.substring(0, space)).split("\\.");
      JSONArray args = new JSONArray(space < 0 ? "[]" : line.substring(space + 1));
      System.out.println("> " + line);
      try {
        Answer a = host.call(name[0], name[1], args);
        System.out.println("  " + (a == null ? "done" : a.await(60)));
      } catch (Exception | AssertionError e) {
        System.out.println("  failed: " + e);
      }
    }
  }
}
