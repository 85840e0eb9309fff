/*
 * Stand-in for the microphone and AAC encoder behind MediaRecorder (a device). Robolectric's
 * MediaRecorder keeps its state but writes nothing; this one also writes, when it is stopped,
 * what a silent microphone gives for the time it recorded: AAC ADTS frames (16 kHz mono, 64 ms
 * each) with an empty payload, to the output it was given (the pipe, or the file).
 */
package com.pellavio.stubs;

import android.media.MediaRecorder;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class ShadowMicRecorder extends ShadowMediaRecorder {
  private static final int PAYLOAD = 8;
  private long startedAt;

  @Override
  @Implementation
  protected void start() {
    super.start();
    startedAt = System.currentTimeMillis();
  }

  @Override
  @Implementation
  protected void stop() {
    boolean recording = getState() == STATE_RECORDING;
    super.stop();
    if (!recording) return;
    long frames = Math.max(1, (System.currentTimeMillis() - startedAt) / 64);
    try {
      FileDescriptor fd = getOutputFileDescriptor();
      // The pipe stays open for its owner to close; a file is opened and closed here.
      OutputStream out = fd != null ? new FileOutputStream(fd) : new FileOutputStream(getOutputPath());
      for (long i = 0; i < frames; i++) out.write(adtsFrame());
      out.flush();
      if (fd == null) out.close();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static byte[] adtsFrame() {
    int len = 7 + PAYLOAD;
    byte[] f = new byte[len];
    f[0] = (byte) 0xFF;
    f[1] = (byte) 0xF1; // MPEG-4, no CRC
    f[2] = (byte) ((1 << 6) | (8 << 2)); // AAC LC, 16 kHz
    f[3] = (byte) ((1 << 6) | (len >> 11)); // one channel
    f[4] = (byte) ((len >> 3) & 0xFF);
    f[5] = (byte) (((len & 7) << 5) | 0x1F);
    f[6] = (byte) 0xFC;
    return f;
  }
}
