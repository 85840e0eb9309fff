/*
 * Stand-in for SoLoader's init: on the JVM there are no native libraries of the app to find, and
 * the real init fails there, so init does nothing.
 */
package com.pellavio.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}
}
