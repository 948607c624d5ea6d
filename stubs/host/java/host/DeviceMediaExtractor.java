/*
 * The device's media extractor (android.media.MediaExtractor), over Robolectric, which has none
 * that reads files: like a device's media framework it opens the file the app names and offers its
 * track. It reads WAV (RIFF, 16-bit PCM) as one audio/raw track, which the device's MediaCodec
 * passes through as a raw decoder does; a file it can't read fails as on a device.
 * Registered for every test in src/test/resources/robolectric.properties.
 */
package host;

import android.media.AudioFormat;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {

    private MediaFormat format;
    private byte[] data;
    private int bytesPerSecond;
    private int position;
    private int lastRead;
    private boolean selected;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        // Only a local file is read here. The platform's setDataSource(String) also accepts an
        // http URL, which this code treats as a path, so the call fails.
        byte[] file = Files.readAllBytes(Paths.get(path));
        ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) { // RIFF, WAVE
            throw new IOException("Failed to instantiate extractor.");
        }
        int channels = 0;
        int rate = 0;
        int bits = 0;
        for (int at = 12; at + 8 <= file.length; ) {
            int id = b.getInt(at);
            int size = b.getInt(at + 4);
            if (id == 0x20746d66) { // "fmt "
                channels = b.getShort(at + 10);
                rate = b.getInt(at + 12);
                bits = b.getShort(at + 22);
            } else if (id == 0x61746164) { // "data"
                data = Arrays.copyOfRange(file, at + 8, Math.min(file.length, at + 8 + size));
            }
            at += 8 + size + (size & 1);
        }
        if (data == null || bits != 16 || channels < 1 || rate < 1) {
            throw new IOException("Failed to instantiate extractor.");
        }
        bytesPerSecond = rate * channels * 2;
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, channels);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        format.setLong(MediaFormat.KEY_DURATION, data.length * 1000000L / bytesPerSecond);
    }

    @Implementation
    protected int getTrackCount() {
        return format == null ? 0 : 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        if (format == null || index != 0) {
            throw new IllegalArgumentException("no track " + index);
        }
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        getTrackFormat(index);
        selected = true;
    }

    /** The next sample: as many bytes as fit the buffer from the offset on; -1 at the end. */
    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || position >= data.length) {
            return -1;
        }
        lastRead = Math.min(data.length - position, buffer.capacity() - offset);
        buffer.clear();
        buffer.position(offset);
        buffer.put(data, position, lastRead);
        buffer.flip().position(offset);
        return lastRead;
    }

    @Implementation
    protected boolean advance() {
        position += lastRead;
        lastRead = 0;
        return selected && position < data.length;
    }

    @Implementation
    protected long getSampleTime() {
        return selected && position < data.length ? position * 1000000L / bytesPerSecond : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return 0;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return selected && position < data.length ? 0 : -1;
    }

    @Implementation
    protected void release() {
        data = null;
        format = null;
    }
}
