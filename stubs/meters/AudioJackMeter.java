// Stand-in for the audio-jack glucose meter, a device these machines lack. It turns the codes it
// is given into the 16 kHz samples the meter sends back through the headset jack, and feeds them
// to the app through Robolectric's AudioRecord shadow. Each code is a 2.2 kHz trigger, then its
// high byte and its low byte; a byte is eight 1 kHz marker chunks, eight bits of eight chunks
// each (1 kHz for 0, 2 kHz for 1, low bit first) and two 1 kHz chunks after it; a chunk is 16
// samples (1 ms). About 0.45 s of silence comes before each code, while the decoder re-arms.
package stubs;

import android.content.Context;

import com.brarevia.tdcheck.R;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class AudioJackMeter {

    static final int RATE = 16000, CHUNK = 16, AMPLITUDE = 20000;
    static final int TRIGGER_CHUNKS = 8, MARKER_CHUNKS = 8, CHUNKS_PER_BIT = 8, TRAILING_CHUNKS = 2, GAP_CHUNKS = 450;

    private final short[] samples;
    private int position;

    public AudioJackMeter(int... codes) {
        int perCode = GAP_CHUNKS + TRIGGER_CHUNKS + 2 * (MARKER_CHUNKS + 8 * CHUNKS_PER_BIT + TRAILING_CHUNKS);
        samples = new short[codes.length * perCode * CHUNK];
        int at = 0;
        for (int code : codes) {
            at += GAP_CHUNKS * CHUNK;
            for (int n = 0; n < TRIGGER_CHUNKS * CHUNK; n++)
                samples[at++] = wave(2200, n);
            at = writeByte(at, (code >> 8) & 0xFF);
            at = writeByte(at, code & 0xFF);
        }
    }

    /** A tone whose samples never touch zero: at 1 and 2 kHz a chunk holds 2 and 4 zero crossings. */
    private static short wave(int hertz, int n) {
        return (short) (AMPLITUDE * Math.cos(2 * Math.PI * hertz * (n + 0.5) / RATE));
    }

    private int writeChunk(int at, int hertz) {
        for (int n = 0; n < CHUNK; n++)
            samples[at + n] = wave(hertz, n);
        return at + CHUNK;
    }

    private int writeByte(int at, int value) {
        for (int c = 0; c < MARKER_CHUNKS; c++)
            at = writeChunk(at, 1000);
        for (int bit = 0; bit < 8; bit++)
            for (int c = 0; c < CHUNKS_PER_BIT; c++)
                at = writeChunk(at, ((value >> bit) & 1) == 1 ? 2000 : 1000);
        for (int c = 0; c < TRAILING_CHUNKS; c++)
            at = writeChunk(at, 1000);
        return at;
    }

    /** Next samples the jack delivers; silence once the codes are sent, at the pace of real time. */
    public synchronized int read(short[] buffer, int offset, int size) {
        for (int i = 0; i < size; i++)
            buffer[offset + i] = position < samples.length ? samples[position++] : 0;
        if (position >= samples.length) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return size;
    }

    /**
     * Plugs the meter in: every AudioRecord the app opens from now on records it, and the app's
     * power tone plays for its real length.
     */
    public void plugIn(Context context) throws Exception {
        try (InputStream tone = new BufferedInputStream(context.getResources().openRawResource(R.raw.harvesting20_130))) {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(tone);
            int millis = (int) (1000L * format.getFrameLength() / (long) format.getFormat().getFrameRate());
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.harvesting20_130),
                    new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return read(audioData, offsetInShorts, sizeInShorts);
            }
        });
    }
}
