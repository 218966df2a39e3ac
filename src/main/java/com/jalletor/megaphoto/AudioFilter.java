/*
 * Runs the audio of track 0 of an input file through a subclass filter and writes the result as
 * mono AAC in an MPEG-4 file. processM4AFile drives one loop that feeds extractor samples into the
 * decoder and downmixes decoded PCM into CHUNK_SIZE-sample blocks. Each block passes through
 * processChunk and then encodeChunk, and encoded frames are drained into the muxer. The muxer
 * starts on the encoder's first output format change, and its track index and started flag sit in
 * one-element arrays shared by encodeChunk and the main loop. The loop ends when the encoder emits
 * end of stream, or stays empty long enough after the decoder has finished.
 */
package com.jalletor.megaphoto;

import android.app.ProgressDialog;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Base class for filters that process the audio track of an M4A file in
 * chunks and write the result as mono AAC.
 */
public abstract class AudioFilter {

    private static final String TAG = "AudioFilter";

    // Filter buffer size (number of samples) for chunk-based audio processing in subclasses
    private static final int CHUNK_SIZE = 32768;
    /**
     * Wait for each dequeue call, in microseconds, which is 10 ms.
     */
    private static final int TIMEOUT_US = 10000;
    // How many consecutive empty encoder output reads after the decoder has
    // finished before we assume the encoder pipeline is fully drained
    private static final int MAX_DRAIN_ATTEMPTS = 100;

    /**
     * Retrieve an audio chunk sampled at sampleRate (samples per second), optionally
     * alter its contents, and return it.
     * @param chunk audio chunk to process
     * @param sampleRate audio sample rate in samples per second
     * @return the processed audio chunk
     */
    protected abstract short[] processChunk(short[] chunk, int sampleRate);

    /**
     * Copies one chunk into an encoder input buffer as little-endian 16-bit PCM of chunk.length*2
     * bytes, stamped with presentationTimeUs and, for the last chunk, the end-of-stream flag. The
     * chunk must fit in the input buffer, otherwise put throws BufferOverflowException; an empty
     * chunk queues a zero-size buffer.
     */
    private void encodeChunk(short[] chunk, MediaCodec codec,
            ByteBuffer[] codecInputBuffers, MediaMuxer muxer,
            int[] outTrackIdx, boolean[] outMuxerStarted,
            long presentationTimeUs, boolean isLast) throws IOException {
        int inIdx;
        // While no input buffer is free, finished output goes to the muxer so that one frees up.
        while ((inIdx = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int outIdx = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // The encoder can report its format change while this loop waits for input, so the
            // muxer may be started here rather than in the main loop.
            if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                outTrackIdx[0] = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                outMuxerStarted[0] = true;
            } else if (outIdx >= 0) {
                if (info.size > 0 && outMuxerStarted[0])
                    muxer.writeSampleData(outTrackIdx[0], codec.getOutputBuffers()[outIdx], info);
                codec.releaseOutputBuffer(outIdx, false);
            }
        }
        if (inIdx >= 0) {
            ByteBuffer buf = codecInputBuffers[inIdx];
            ((Buffer) buf).clear();
            // clear resets position and limit so the PCM is written from offset 0, matching the
            // offset passed to queueInputBuffer.
            buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(chunk);
            int eos = isLast ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
            codec.queueInputBuffer(inIdx, 0, chunk.length * 2, presentationTimeUs, eos);
        }
    }

    public void processM4AFile(String inputPath, String outputPath, ProgressDialog dialog) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(inputPath);

        // Only track 0 is read, and its format must carry a sample rate and a channel count.
        MediaFormat inputFormat = extractor.getTrackFormat(0);
        int sampleRate = inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channelCount = inputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        // Falls back to 1 so that the progress calculation never divides by zero.
        long totalDuration = inputFormat.containsKey(MediaFormat.KEY_DURATION) ? inputFormat.getLong(MediaFormat.KEY_DURATION) : 1;

        MediaCodec decoder = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
        decoder.configure(inputFormat, null, null, 0);
        decoder.start();

        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaFormat outputFormat = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, 96000);
        // Two bytes per 16-bit sample gives 65536 bytes, one full mono chunk.
        outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, CHUNK_SIZE * 2);
        encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();

        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int[] outTrackIdx = {-1};
        boolean[] outMuxerStarted = {false};

        ByteBuffer[] decInputBuffers = decoder.getInputBuffers();
        ByteBuffer[] decOutputBuffers = decoder.getOutputBuffers();
        ByteBuffer[] encInputBuffers = encoder.getInputBuffers();
        ByteBuffer[] encOutputBuffers = encoder.getOutputBuffers();
        MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
        MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();

        extractor.selectTrack(0);
        // mono is reused for every full chunk and is passed to processChunk directly, so a filter
        // must not keep a reference to it after the call.
        short[] mono = new short[CHUNK_SIZE];
        int monoCount = 0;
        long timeUs = 0;
        // decExtractorDone means end of stream was queued to the decoder; decOutputDone means end
        // of stream was seen on decoder output and handed to the encoder; encFlushed is the loop's
        // exit condition.
        boolean decExtractorDone = false;
        boolean decOutputDone = false;
        boolean encFlushed = false;
        int consecutiveEmptyEnc = 0;

        while (!encFlushed) {
            // Feed decoder
            if (!decOutputDone && !decExtractorDone) {
                int idx = decoder.dequeueInputBuffer(TIMEOUT_US);
                if (idx >= 0) {
                    int size = extractor.readSampleData(decInputBuffers[idx], 0);
                    // A negative size means the extractor has no more samples, so an empty
                    // end-of-stream buffer is queued.
                    if (size < 0) {
                        decoder.queueInputBuffer(idx, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decExtractorDone = true;
                    } else {
                        decoder.queueInputBuffer(idx, 0, size,
                                extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }

            // Drain decoder -> filter -> feed encoder
            int decIdx = decoder.dequeueOutputBuffer(decInfo, TIMEOUT_US);
            if (decIdx >= 0) {
                ByteBuffer out = decOutputBuffers[decIdx];
                if (decInfo.size > 0) {
                    ShortBuffer pcm = out.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    // Downmix to mono and accumulate into CHUNK_SIZE buffer.
                    // All channels of a frame are read so the position advances by
                    // channelCount per frame; the inner loop stops early if the
                    // buffer runs out.
                    while (pcm.hasRemaining()) {
                        if (channelCount > 1) {
                            int sum = 0;
                            for (int c = 0; c < channelCount && pcm.hasRemaining(); c++)
                                sum += pcm.get();
                            // Integer average that truncates toward zero: a stereo frame (1000,
                            // -201) becomes 799/2 = 399.
                            mono[monoCount++] = (short) (sum / channelCount);
                        } else {
                            mono[monoCount++] = pcm.get();
                        }
                        if (monoCount == CHUNK_SIZE) {
                            short[] processed = processChunk(mono, sampleRate);
                            encodeChunk(processed, encoder, encInputBuffers, muxer,
                                    outTrackIdx, outMuxerStarted, timeUs, false);
                            // Timestamps advance by the processed length, so 32768 samples at
                            // 44100 Hz add 743038 µs. A filter that changes the length shifts all
                            // later timestamps.
                            timeUs += (long) (processed.length * 1_000_000.0 / sampleRate);
                            // Progress is the elapsed output time over the input duration, in
                            // percent.
                            dialog.setProgress((int) (100 * timeUs / totalDuration));
                            monoCount = 0;
                        }
                    }
                }
                decoder.releaseOutputBuffer(decIdx, false);
                if ((decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // With nothing pending at end of stream, the encoder gets an empty
                    // end-of-stream input so that it still flushes its last frames.
                    if (monoCount > 0) {
                        // The partial tail is copied to its exact length so processChunk and the
                        // encoder see only real samples, and this chunk carries the end-of-stream
                        // flag.
                        short[] processed = processChunk(
                                Arrays.copyOf(mono, monoCount), sampleRate);
                        encodeChunk(processed, encoder, encInputBuffers, muxer,
                                outTrackIdx, outMuxerStarted, timeUs, true);
                        timeUs += (long) (processed.length * 1_000_000.0 / sampleRate);
                        decOutputDone = true;
                        monoCount = 0;
                    } else {
                        encodeChunk(new short[0], encoder, encInputBuffers, muxer,
                                outTrackIdx, outMuxerStarted, timeUs, true);
                        decOutputDone = true;
                    }
                    dialog.setProgress(100); // all input has been through processChunk
                }
            } else if (decIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // The buffer arrays must be fetched again whenever the codec reports
                // INFO_OUTPUT_BUFFERS_CHANGED.
                decOutputBuffers = decoder.getOutputBuffers();
            }

            // Drain encoder -> write to muxer
            while (true) {
                // Each pass drains all ready encoder output and leaves on INFO_TRY_AGAIN_LATER or
                // end of stream; other status codes loop again.
                int encIdx = encoder.dequeueOutputBuffer(encInfo, TIMEOUT_US);
                if (encIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outTrackIdx[0] = muxer.addTrack(encoder.getOutputFormat());
                    muxer.start();
                    outMuxerStarted[0] = true;
                } else if (encIdx >= 0) {
                    ByteBuffer out = encOutputBuffers[encIdx];
                    if (encInfo.size > 0 && outMuxerStarted[0])
                        muxer.writeSampleData(outTrackIdx[0], out, encInfo);
                    encoder.releaseOutputBuffer(encIdx, false);
                    // Any real output resets the empty-read count.
                    consecutiveEmptyEnc = 0;
                    if ((encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encFlushed = true;
                        break;
                    }
                } else if (encIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    encOutputBuffers = encoder.getOutputBuffers();
                } else if (encIdx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    consecutiveEmptyEnc++;
                    // Once the decoder is done, 100 consecutive empty reads, each waiting up to 10
                    // ms, end the loop even without an end-of-stream frame.
                    if (consecutiveEmptyEnc >= MAX_DRAIN_ATTEMPTS && decOutputDone)
                        encFlushed = true;
                    break;
                }
            }
        }

        decoder.stop();
        decoder.release();
        encoder.stop();
        encoder.release();
        extractor.release();
        // Stopping a muxer that never started throws IllegalStateException, so stop is skipped
        // when no format change arrived.
        if (outMuxerStarted[0])
            muxer.stop();
        muxer.release();
    }

}
