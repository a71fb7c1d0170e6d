/*
 * Static helpers that each perform one Android media API call or cast: building an AudioTrack
 * builder or a video PerformancePoint, and casting, reading from and measuring a MediaParser input
 * reader.
 */
package androidx.tracing;

import android.media.AudioTrack;
import android.media.MediaCodecInfo;
import android.media.MediaParser;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ AudioTrack.Builder m() {
        return new AudioTrack.Builder();
    }

    public static /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    /**
     * Unchecked cast that throws ClassCastException when obj is not an InputReader.
     */
    public static /* synthetic */ MediaParser.InputReader m(Object obj) {
        return (MediaParser.InputReader) obj;
    }

    /**
     * Forwards the reader's byte count, or -1 at end of input, for up to i2 bytes written into
     * bArr from offset i.
     */
    public static /* synthetic */ int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        return inputReader.read(bArr, i, i2);
    }

    public static /* synthetic */ long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    /**
     * Empty body, so calling it has no effect.
     */
    public static /* synthetic */ void m_2() {
    }

    public static /* synthetic */ void m$1() {
    }
}
