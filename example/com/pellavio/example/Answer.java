/*
 * A JavaScript promise as the example's host sees it: what a method resolves, or its rejection.
 * (Written in Java: React Native's Promise trips over Kotlin's nullability.)
 */
package com.pellavio.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Each resolve or reject counts the one-count latch down, so await returns after the first answer;
 * later calls only overwrite the fields.
 */
public class Answer implements Promise {
  private final CountDownLatch done = new CountDownLatch(1);
  /**
   * Volatile because a module may answer on another thread while the test thread reads these
   * fields.
   */
  public volatile Object value;
  public volatile String code;
  public volatile String message;
  public volatile boolean rejected;

  /** Waits for the answer, running the main looper's tasks (the app's listeners) meanwhile. */
  public Answer await(int seconds) throws InterruptedException {
    // With await(40) the deadline is 40000 ms from now.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (done.getCount() > 0) {
      // Runs the tasks queued on the main looper, which this thread drives; a module that answers
      // from a posted task would otherwise never answer.
      shadowOf(getMainLooper()).idle();
      // Gives up only when the latch is still up and the deadline has passed, so an answer in the
      // last 10 ms slice still counts. JsExample catches the AssertionError and prints it.
      if (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() > end) {
        throw new AssertionError("no answer in " + seconds + " s");
      }
    }
    return this;
  }

  public ReadableMap map() {
    return (ReadableMap) value;
  }

  @Override
  public String toString() {
    return rejected ? "reject " + code + ": " + message : "resolve " + json(value);
  }

  /** A value that a module hands to JavaScript, as JSON. */
  public static String json(Object v) {
    // Maps become JSONObjects and arrays become lists, which wrap turns into JSONArrays.
    if (v instanceof ReadableMap) v = new JSONObject(((ReadableMap) v).toHashMap());
    else if (v instanceof ReadableArray) v = ((ReadableArray) v).toArrayList();
    Object w = JSONObject.wrap(v);
    // json(null) gives "null", json(3) gives "3", and a string comes back quoted, so "hi" gives
    // "\"hi\"".
    return w == null || w == JSONObject.NULL ? "null" : w instanceof String ? JSONObject.quote((String) w) : w.toString();
  }

  /**
   * Every reject overload ends here; rejected is set before the countdown, so the waiter sees it.
   */
  private void rejectWith(String c, String m) {
    code = c;
    message = m;
    rejected = true;
    done.countDown();
  }

  @Override public void resolve(Object v) { value = v; done.countDown(); }
  @Override public void reject(String c, String m) { rejectWith(c, m); }
  @Override public void reject(String c, Throwable t) { rejectWith(c, t.getMessage()); }
  @Override public void reject(String c, String m, Throwable t) { rejectWith(c, m); }
  @Override public void reject(Throwable t) { rejectWith(null, t.getMessage()); }
  /**
   * Overloads that take a Throwable use its message, and the WritableMap is always dropped.
   */
  @Override public void reject(Throwable t, WritableMap u) { rejectWith(null, t.getMessage()); }
  @Override public void reject(String c, WritableMap u) { rejectWith(c, null); }
  @Override public void reject(String c, Throwable t, WritableMap u) { rejectWith(c, t.getMessage()); }
  @Override public void reject(String c, String m, WritableMap u) { rejectWith(c, m); }
  @Override public void reject(String c, String m, Throwable t, WritableMap u) { rejectWith(c, m); }
  @Override public void reject(String m) { rejectWith(null, m); }
}
