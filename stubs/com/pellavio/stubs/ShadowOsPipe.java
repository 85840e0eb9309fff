/*
 * Stand-in for the system's pipe behind ParcelFileDescriptor.createPipe: Robolectric's own is a
 * plain file, whose reader sees its end before anything is written. This one is a real pipe of the
 * machine (a FIFO made with mkfifo): its reader waits for data until the write end is closed.
 */
package com.pellavio.stubs;

import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowOsPipe extends ShadowParcelFileDescriptor {
  @Implementation
  protected static ParcelFileDescriptor[] createPipe() throws IOException {
    File fifo = new File(Files.createTempDirectory("pipe").toFile(), "fifo");
    try {
      if (new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor() != 0) throw new IOException("mkfifo");
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
    // The write end is opened read-write, so that neither open waits for the other side.
    ParcelFileDescriptor write = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_WRITE);
    ParcelFileDescriptor read = ParcelFileDescriptor.open(fifo, ParcelFileDescriptor.MODE_READ_ONLY);
    fifo.delete();
    fifo.getParentFile().delete();
    return new ParcelFileDescriptor[] {read, write};
  }
}
