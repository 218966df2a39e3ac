/*
 * Runs AudioFilter.processM4AFile end to end under Robolectric. run() registers a pass-through
 * decoder and a recording pass-through encoder, serves a stereo 16-bit track through
 * ShadowMediaExtractor, and reads back the output file. Halver halves each chunk and records its
 * input, its output and the dialog progress at that moment. The tests then compare what
 * processChunk saw with the downmixed input, and what it returned with both the encoder input and
 * the file. encoderInput and encoderFormat are filled by codec callbacks during run() and checked
 * afterwards.
 */
package com.jalletor.megaphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs AudioFilter.processM4AFile on a host of Robolectric shadows: the extractor serves a track
 * of stereo 16-bit PCM the test writes, the "AAC" decoder and encoder pass bytes through (the
 * encoder also records them), and ShadowMediaMuxer appends every written sample's bytes to the
 * output file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioFilterTest {
    /**
     * One MIME type serves the decoder, the encoder and the track format, so the filter finds a
     * shadow codec in both directions.
     */
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    /**
     * processChunk asserts that this rate reaches it unchanged, and run() derives the track
     * duration from it.
     */
    private static final int RATE = 44100;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Filled by the encoder's process callback; JUnit builds a new test instance per test, so it
     * starts empty each time.
     */
    private final ByteArrayOutputStream encoderInput = new ByteArrayOutputStream();
    /**
     * Set by the encoder's onConfigured callback; it stays null if no encoder is configured.
     */
    private MediaFormat encoderFormat;
    private ProgressDialog dialog;

    @Before
    public void setUp() {
        // A fresh dialog per test, so its progress starts at 0 and the values read inside
        // processChunk come only from this run.
        dialog = new ProgressDialog(RuntimeEnvironment.getApplication());
    }

    /** Halves every sample; records copies of the chunks it is given and the progress then. */
    private class Halver extends AudioFilter {
        /**
         * Holds clones, so the record stays correct even if the caller reuses or changes the array
         * afterwards.
         */
        final List<short[]> given = new ArrayList<>();
        final List<short[]> returned = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();

        @Override
        protected short[] processChunk(short[] chunk, int sampleRate) {
            assertEquals(RATE, sampleRate);
            given.add(chunk.clone());
            // Read before the chunk is handled, so the first entry is the progress before any
            // chunk.
            progress.add(dialog.getProgress());
            short[] out = new short[chunk.length];
            // Integer division truncates toward zero, so 3 becomes 1 and -3 becomes -1.
            for (int i = 0; i < chunk.length; i++)
                out[i] = (short) (chunk[i] / 2);
            returned.add(out);
            return out;
        }
    }

    /** Sets the host up with a stereo track of the given interleaved samples; runs the filter. */
    private byte[] run(Halver filter, short[] stereo) throws Exception {
        // A decoder buffer holds 1000 stereo samples, so chunk ends fall inside a buffer.
        return run(filter, stereo, 4000);
    }

    /**
     * The decoder's input and output buffers are both decoderBufferSize bytes, and its codec
     * copies each input buffer unchanged, so the filter decodes the raw PCM of the track.
     */
    private byte[] run(Halver filter, short[] stereo, int decoderBufferSize) throws Exception {
        ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(decoderBufferSize, decoderBufferSize,
                (in, out) -> out.put(in)));
        // process copies each input into both the recording stream and the output buffer, so the
        // muxer receives exactly what the encoder was fed.
        ShadowMediaCodec.addEncoder(MIME, new ShadowMediaCodec.CodecConfig(65536, 65536,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] b = new byte[in.remaining()];
                        in.get(b);
                        encoderInput.write(b, 0, b.length);
                        out.put(b);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        encoderFormat = format;
                    }
                }));
        String input = "/sdcard/input.m4a";
        MediaFormat format = MediaFormat.createAudioFormat(MIME, RATE, 2);
        // Duration in microseconds from the frame count: 75536 frames give 75536 * 1000000 / 44100
        // = 1712834; the long literal keeps the product from overflowing int.
        format.setLong(MediaFormat.KEY_DURATION, stereo.length / 2 * 1_000_000L / RATE);
        // Two little-endian bytes per sample, the same encoding littleEndian() uses for the
        // expected bytes; the short view takes that order and writes through to the backing array.
        ByteBuffer bytes = ByteBuffer.allocate(stereo.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(stereo);
        // Keyed by the same path string later passed to processM4AFile, which is how the extractor
        // finds this track.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(input), format, bytes.array());

        File output = new File(tmp.getRoot(), "output.m4a");
        filter.processM4AFile(input, output.getPath(), dialog);
        // An empty array when no file exists, so the empty-input test can check length 0 either
        // way.
        return output.exists() ? Files.readAllBytes(output.toPath()) : new byte[0];
    }

    private static byte[] littleEndian(List<short[]> chunks) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (short[] c : chunks) {
            ByteBuffer b = ByteBuffer.allocate(c.length * 2).order(ByteOrder.LITTLE_ENDIAN);
            b.asShortBuffer().put(c);
            all.write(b.array(), 0, b.capacity());
        }
        return all.toByteArray();
    }

    @Test
    public void filtersStereoInputOfTwoChunksAndAPartialOneIntoMonoOutput() throws Exception {
        // 75536 frames: two chunks of 32768 and a remainder of 10000.
        int frames = 2 * 32768 + 10000;
        short[] stereo = new short[frames * 2];
        short[] mono = new short[frames];
        for (int i = 0; i < frames; i++) {
            // Even values, so their mean is exact; left spans nearly the whole 16-bit range.
            int left = 2 * ((i * 131) % 32000 - 16000);
            // Left lies in [-32000, 31998] and right in [-9000, 8998]; i * 131 stays under 10
            // million, so the int arithmetic cannot overflow.
            int right = 2 * ((i * 17) % 9000 - 4500);
            stereo[2 * i] = (short) left;
            stereo[2 * i + 1] = (short) right;
            // The sum stays within ±41000 and its half within ±20500, so the cast to short loses
            // nothing.
            mono[i] = (short) ((left + right) / 2);
        }
        Halver filter = new Halver();

        byte[] written = run(filter, stereo);

        // The chunks reach processChunk downmixed to mono: two whole ones and the partial rest.
        assertEquals(3, filter.given.size());
        int[] lengths = {32768, 32768, 10000};
        short[] seen = new short[0];
        for (int k = 0; k < 3; k++) {
            assertEquals(lengths[k], filter.given.get(k).length);
            // Appends chunk k to everything seen so far, so the whole mono stream is checked in
            // one assertion.
            short[] joined = Arrays.copyOf(seen, seen.length + lengths[k]);
            System.arraycopy(filter.given.get(k), 0, joined, seen.length, lengths[k]);
            seen = joined;
        }
        assertArrayEquals(mono, seen);
        // The encoder is set up for mono AAC at the input's rate and receives what
        // processChunk returned; the muxer's output track gets those samples.
        assertEquals(MIME, encoderFormat.getString(MediaFormat.KEY_MIME));
        assertEquals(1, encoderFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        assertEquals(RATE, encoderFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // Bytes of every array processChunk returned, in order.
        byte[] expected = littleEndian(filter.returned);
        assertArrayEquals(expected, encoderInput.toByteArray());
        assertArrayEquals(expected, written);
        // The progress rises with every chunk, to the end.
        assertEquals(0, (int) filter.progress.get(0));
        assertTrue(filter.progress.toString(), filter.progress.get(0) < filter.progress.get(1)
                && filter.progress.get(1) < filter.progress.get(2));
        assertEquals(100, dialog.getProgress());
    }

    @Test
    public void chunksOfOneDecoderBufferAllReachTheOutputWhenTheEncoderIsFull() throws Exception {
        // One decoder buffer holds 12 chunks, more than the encoder's 10 input buffers.
        short[] stereo = new short[12 * 32768 * 2];
        // Interleaved values cycle from 0 to 1999; because 2000 is even, every right sample is its
        // left sample plus one.
        for (int i = 0; i < stereo.length; i++)
            stereo[i] = (short) (i % 2000);
        Halver filter = new Halver();

        // A decoder buffer of stereo.length * 2 = 1572864 bytes takes the whole track at once, so
        // all twelve chunks come from one buffer.
        byte[] written = run(filter, stereo, stereo.length * 2);

        assertEquals(12, filter.given.size());
        // No chunk may be dropped while the encoder has no free input buffer.
        assertArrayEquals(littleEndian(filter.returned), written);
    }

    @Test
    public void emptyInputWritesNothing() throws Exception {
        Halver filter = new Halver();

        // Zero samples mean a track of zero duration with no data.
        byte[] written = run(filter, new short[0]);

        assertEquals(0, filter.given.size());
        assertEquals(0, encoderInput.size());
        assertEquals(0, written.length);
    }
}
