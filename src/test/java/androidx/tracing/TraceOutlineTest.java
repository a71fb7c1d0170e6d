/*
 * Checks under Robolectric that the m overloads of Trace$$ExternalSyntheticApiModelOutline0 give
 * back working platform media objects. A reader is expected to come back as the same object, with
 * its read and length calls reaching it. Performance points and a builder are expected to work as
 * the platform's own.
 */
package androidx.tracing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaParser;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceOutlineTest {
  /** A reader over a few bytes whose length it does not know. */
  static final class Bytes implements MediaParser.InputReader {
    final byte[] data = {1, 2, 3};
    int at;

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
      // Once all three bytes are handed out it returns -1 as the end of input. Before that it
      // copies at most readLength bytes from position at.
      if (at == data.length) return -1;
      // Example: a first read of 8 with at 0 copies min(8, 3) = 3 bytes.
      int n = Math.min(readLength, data.length - at);
      System.arraycopy(data, at, buffer, offset, n);
      at += n;
      return n;
    }

    @Override
    public long getPosition() {
      return at;
    }

    @Override
    public long getLength() {
      return -1;
    }
  }

  @Test
  public void readerCallsPassThrough() throws Exception {
    Bytes bytes = new Bytes();
    MediaParser.InputReader reader = Trace$$ExternalSyntheticApiModelOutline0.m((Object) bytes);
    assertSame(bytes, reader);
    byte[] buffer = new byte[8];
    // Offset 1 leaves buffer[0] at zero, so the first four bytes read 0, 1, 2, 3.
    assertEquals(3, Trace$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 1, 8));
    assertArrayEquals(new byte[] {0, 1, 2, 3}, Arrays.copyOf(buffer, 4));
    // The second read finds at equal to 3 and gets the end marker.
    assertEquals(-1, Trace$$ExternalSyntheticApiModelOutline0.m(reader, buffer, 0, 8));
    assertEquals(-1L, Trace$$ExternalSyntheticApiModelOutline0.m(reader));

    assertNull(Trace$$ExternalSyntheticApiModelOutline0.m((Object) null));
    // A null passes through the cast, but a String cannot become an InputReader.
    assertThrows(ClassCastException.class, () -> Trace$$ExternalSyntheticApiModelOutline0.m((Object) "text"));
  }

  @Test
  public void platformObjectsComeBackUsable() {
    // A 1920x1080 point at 60 frames is expected to cover 1280x720 at 30.
    MediaCodecInfo.VideoCapabilities.PerformancePoint hd = Trace$$ExternalSyntheticApiModelOutline0.m(1920, 1080, 60);
    assertTrue(hd.covers(Trace$$ExternalSyntheticApiModelOutline0.m(1280, 720, 30)));

    AudioFormat format = new AudioFormat.Builder().setSampleRate(48_000)
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build();
    assertNotNull(Trace$$ExternalSyntheticApiModelOutline0.m().setAudioFormat(format).setBufferSizeInBytes(4096).build());
  }
}
